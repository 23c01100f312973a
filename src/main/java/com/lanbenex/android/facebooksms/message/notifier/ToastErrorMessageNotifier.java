/*
 * Reports only errors, as long toasts. Successful messages raise no notice.
 */
package com.lanbenex.android.facebooksms.message.notifier;

import android.content.Context;
import android.widget.Toast;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.MessageContext;

public class ToastErrorMessageNotifier implements MessageNotifier {
    /**
     * Deliberately empty: nothing is shown for stored messages.
     */
    public void notifyUser(Context context, FacebookMessageDetails messageDetails, MessageContext messageContext) {}

    public void notifyError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
