/*
 * API level 5 helpers that abort an SMS broadcast and, in one variant, save the message to the
 * inbox as already read.
 */
package com.lanbenex.android.smsreceiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import com.lanbenex.android.sms.SMSWriter;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class SmsReceiver_API5plus {

    public static void abortBroadcast_SaveToSMSInbox(BroadcastReceiver br, Context context, CharSequence senderNumber, CharSequence message) {
        // Aborting applies only to ordered broadcasts. If the broadcast is not ordered, nothing is
        // aborted and nothing is saved.
        if (br.isOrderedBroadcast()) {
            br.abortBroadcast();
            SMSWriter.saveSMSToInbox(context, senderNumber, message, true);
        }
    }

    public static void abortBroadcast(BroadcastReceiver br) {
        if (br.isOrderedBroadcast()) {
            br.abortBroadcast();
        }
    }


}
