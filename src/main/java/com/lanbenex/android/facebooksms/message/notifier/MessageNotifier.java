/*
 * Receives results from message processing: either a stored message to show the user or an error
 * text.
 */
package com.lanbenex.android.facebooksms.message.notifier;

import android.content.Context;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.MessageContext;

public interface MessageNotifier {
    /**
     * messageContext identifies where the message was stored, such as its thread.
     */
    void notifyUser(Context context, FacebookMessageDetails messageDetails, MessageContext messageContext);
    void notifyError(Context context, String message);
}
