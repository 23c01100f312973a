/*
 * Handles one text message: its sender, body and timestamp, with a notifier to report results to.
 */
package com.lanbenex.android.facebooksms.message.importer;

import com.lanbenex.android.facebooksms.message.notifier.MessageNotifier;

public interface MessageProcessor {

    /**
     * Returns false when the message could not be handled.
     */
    boolean processMessage(CharSequence senderNumber, CharSequence message, long messageTime, MessageNotifier listener);

}
