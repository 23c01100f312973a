/*
 * Offers a resend for list rows whose received_time is Long.MAX_VALUE. A long press on such a row
 * shows an options dialog. Choosing an item looks up the thread's phone number in the database,
 * splits the text into SMS parts, takes one retry PendingIntent per part from
 * SendSmsResultReceiver, and sends the parts as one multipart message.
 */
package com.lanbenex.android.facebooksms.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.SendSmsResultReceiver;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

import java.util.ArrayList;

public class MessageOptionsLongClickListener implements AdapterView.OnItemLongClickListener {

	private MessagesDatabase db;

	public MessageOptionsLongClickListener(MessagesDatabase db) {
		this.db = db;
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, final long messageThreadId) {
		final Cursor cursor = ((SimpleCursorAdapter)parent.getAdapter()).getCursor();

		cursor.moveToPosition(position);
		int messageTimeIndex = cursor.getColumnIndexOrThrow("received_time");
		long messageTime = cursor.getLong(messageTimeIndex);
		// Options are only offered for messages marked with the maximum time
		if (messageTime == Long.MAX_VALUE) {
			// The pressed row is read now, as the list may rebind its view or change its cursor
			// before an option is chosen.
			final long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("msgid"));
			final CharSequence message = ((TextView)view.findViewById(R.id.textMessage)).getText();
			AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(parent.getContext());
			// The chosen index i is not read, so each option leads to the same resend.
			optionsBuilder.setItems(R.array.message_options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String receiverPhoneNumber = null;
					final Cursor c = db.getMessageThreadInfo(messageThreadId);
					try {
						// A thread with no row in the database sends nothing; the finally block
						// closes the cursor either way.
						if (c.moveToNext()) {
							int fromIndex = c.getColumnIndexOrThrow("orig_num");
							receiverPhoneNumber = c.getString(fromIndex);
							SmsManager sms = SmsManager.getDefault();

							Context context = parent.getContext();
							ArrayList<String> messageParts = sms.divideMessage(message.toString());
							// Passing messageParts.size() gives each part its own sent intent with
							// its part number, so the receiver reports only once, after the last
							// part.
							ArrayList<PendingIntent> sentIntents = SendSmsResultReceiver
									.createRetrySentMessageOnThreadPendingIntents(context,
											receiverPhoneNumber, messageThreadId, messageId,
											message, messageParts.size());
							// The null arguments use the default service center and request no
							// delivery reports.
							sms.sendMultipartTextMessage(receiverPhoneNumber, null, messageParts,
									sentIntents, null);
						}
					} finally {
						c.close();
					}
				}
			});
			optionsBuilder.show();
			return true;
		} else {
			// Returning false leaves the long press unconsumed for rows that offer no options.
			return false;
		}
	}

}
