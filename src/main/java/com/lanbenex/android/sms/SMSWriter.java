/*
 * Inserts SMS rows into the system SMS content provider's inbox or sent folder. The public
 * overloads fill in defaults and all delegate to one private method, which builds the column
 * values and returns the provider's URI for the new row.
 */
package com.lanbenex.android.sms;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Manually write the sms into the phones SMS content provider.
 */

public class SMSWriter {

    /**
     * Inserts with no explicit timestamp.
     */
    public static Uri saveSMSToInbox(Context context, CharSequence sender, CharSequence message, boolean markAsRead){
        return saveSMSToInbox(context, sender, message, markAsRead, null);
    }

    /**
     * A null messageTime leaves the date column out of the inserted row.
     */
    public static Uri saveSMSToInbox(Context context, CharSequence senderNumber, CharSequence message, boolean markAsRead, Long messageTime){
        return saveSMS(context, senderNumber, message, markAsRead, messageTime, "content://sms/inbox");
    }

    /**
     * Stores an outgoing message in the sent folder; the number goes into the same address column.
     */
    public static Uri saveSMSToSentItems(Context context, CharSequence senderNumber, CharSequence message, boolean markAsRead){
        return saveSMS(context, senderNumber, message, markAsRead, null, "content://sms/sent");
    }



    /**
     * The contentUri string selects the folder. The result is whatever ContentResolver.insert
     * returns for the new row.
     */
    private static Uri saveSMS(Context context, CharSequence senderNumber, CharSequence message, boolean markAsRead, Long messageTime, String contentUri){
        final ContentValues values = new ContentValues();

        // Calls toString on senderNumber and message, so both must be non-null.
        values.put("address", senderNumber.toString());

        values.put("body", message.toString());
        // use is read to set the message to read, so its not counted
        // as unread
        values.put("read", (markAsRead) ? 1 : 0);

        if (messageTime != null){
            // The provider's date column holds milliseconds since the epoch.
            values.put("date", messageTime);
        }

        return context.getContentResolver().insert(Uri.parse(contentUri), values);
    }

}
