/*
 * Base receiver for incoming SMS broadcasts. It joins all PDUs of one broadcast into a single
 * body, hands the sender and body to the subclass, and on API levels above DONUT acts on the
 * returned SMSACTION. It can abort the broadcast, optionally first writing the message to the
 * inbox itself.
 */
package com.lanbenex.android.smsreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Subclasses decide whether handling is active and what to do with each message.
 */
public abstract class SmsReceiver extends BroadcastReceiver {
    public static final String SMS_REC_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    abstract protected boolean isEnabled(Context context);

    /**
     * OK lets the broadcast continue. The ABORT values stop it, and ABORTBROADCAST_SAVESMS also
     * stores the message locally.
     */
    public static enum SMSACTION {
        OK,
        ABORTBROADCAST,
        ABORTBROADCAST_SAVESMS
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Ignores other actions and returns early while the subclass reports itself disabled.
        if (intent.getAction().equals(SMS_REC_ACTION) == false ||
                this.isEnabled(context) == false) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // A long message arrives as several PDUs. Their display bodies are appended in order, and
        // the sender is taken from the first one.
        Object[] pdus = (Object[]) bundle.get("pdus");
        String senderNumber = null;
        StringBuilder sbMsgBody = new StringBuilder();
        // get all messages with one bundle
        for (Object pdu : pdus) {
            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
            if (senderNumber == null) {
                senderNumber = msg.getOriginatingAddress();
            }
            sbMsgBody.append(msg.getDisplayMessageBody());
        }

        SMSACTION smsAction = this.processMessage(context, senderNumber, sbMsgBody);

        // Abort handling lives in the API 5 helper class, so it runs only when SDK_INT is 5 or
        // higher.
        if (smsAction != SMSACTION.OK && Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {

            if (smsAction == SMSACTION.ABORTBROADCAST_SAVESMS) {
                SmsReceiver_API5plus.abortBroadcast_SaveToSMSInbox(this, context, senderNumber, sbMsgBody);
            } else {
                SmsReceiver_API5plus.abortBroadcast(this);
            }
        }
    }

    abstract protected SMSACTION processMessage(Context context, String senderNumber, StringBuilder msgBody);


}
