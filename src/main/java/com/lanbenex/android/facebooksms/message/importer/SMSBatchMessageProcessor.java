/*
 * Lets batch processors also receive the ID of the source SMS with each message.
 */
package com.lanbenex.android.facebooksms.message.importer;

import com.lanbenex.android.facebooksms.message.notifier.MessageNotifier;

public interface SMSBatchMessageProcessor extends BatchMessageProcessor {

    /**
     * The SMS ID is a Long, kept alongside the message as part of an import batch.
     */
    boolean processMessage(CharSequence senderNumber, CharSequence message, long messageTime, Long smsId, MessageNotifier listener);

}
