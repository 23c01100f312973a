/*
 * Reads messages from the device SMS provider and feeds each one to a message processor, in
 * ascending date order. run queries the chosen folder with an optional filter and walks the
 * cursor. Each row goes to the processor, with the SMS ID too when the processor is an
 * SMSBatchMessageProcessor. A false result aborts the loop with a RuntimeException, and the cursor
 * is still closed.
 */
package com.lanbenex.android.facebooksms.message.importer.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.Sms;

import com.lanbenex.android.facebooksms.message.importer.MessageProcessor;
import com.lanbenex.android.facebooksms.message.importer.SMSBatchMessageProcessor;
import com.lanbenex.android.facebooksms.message.notifier.MessageNotifier;

import java.util.Locale;

public class SMSImporter implements Runnable {
    private static final String TAG = SMSImporter.class.getSimpleName();
    private final Context appContext;
    private final MessageNotifier listener;
    private final MessageProcessor messageProcessor;
    private SmsFolder folder;
    /**
     * Optional selection and its arguments for the provider query. Null for both selects every
     * message in the folder.
     */
    private String whereClause;
    private String[] whereArgs;

    public SMSImporter(Context appContext, MessageProcessor messageProcessor, MessageNotifier listener) {
        // Defaults to the whole inbox with no filter.
        this(appContext, messageProcessor, listener, SmsFolder.INBOX, null, null);
    }

    public SMSImporter(Context appContext, MessageProcessor messageProcessor, MessageNotifier listener, SmsFolder folder, String whereClause, String[] whereArgs) {
        this.appContext = appContext;
        this.listener = listener;
        this.messageProcessor = messageProcessor;
        this.folder = folder;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    public void run() {
        // The column order matters: processMessage reads ID, address, date and body by the indexes
        // 0, 1, 2 and 3.
        String[] columns = {BaseColumns._ID, Sms.ADDRESS, Sms.DATE, Sms.BODY};
        // Oldest first, so messages are handed over in the order they arrived.
        String sortOrder = Sms.DATE + " ASC";
        Cursor cursor = appContext.getContentResolver().query(Uri.parse("content://sms/" + folder.name().toLowerCase(Locale.UK)), columns, whereClause, whereArgs, sortOrder);
        try {
            while (cursor.moveToNext()) {
                processMessage(messageProcessor, cursor);
            }
        } finally {
            // Closes the cursor even when a row aborts the loop with an exception.
            cursor.close();
        }
    }

    private void processMessage(MessageProcessor messageProcessor, Cursor cursor) {
        String senderNumber = cursor.getString(1);
        String message = cursor.getString(3);
        // The date is read as text and parsed. Text that is not a number throws
        // NumberFormatException and ends the run.
        long messageTime = Long.parseLong(cursor.getString(2));
        boolean success;
        // Only batch processors get the SMS ID. Any other processor is called through the plain
        // interface.
        if (messageProcessor instanceof SMSBatchMessageProcessor) {
            long smsId = Long.parseLong(cursor.getString(0));
            success = ((SMSBatchMessageProcessor) messageProcessor).processMessage(senderNumber, message, messageTime, smsId, listener);
        } else {
            success = messageProcessor.processMessage(senderNumber, message, messageTime, listener);
        }
        // One failed message stops the rest of the import. The exception message carries the
        // sender and full body.
        if (!success) {
            throw new RuntimeException("Import aborted at message, sender=" + senderNumber + ", message=" + message);
        }
    }

    /**
     * Its names, lowercased, are the path segments of the SMS provider URI.
     */
    public static enum SmsFolder {INBOX, SENT}
}
