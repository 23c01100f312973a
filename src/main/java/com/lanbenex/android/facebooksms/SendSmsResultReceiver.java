/*
 * Builds the sent-status PendingIntents for an SMS send, one per message part, and turns the
 * broadcasts they trigger into one report per send. Each part's intent carries its part number,
 * the part count and a send id shared by all parts. onReceive keeps the first failure of each send
 * in a static map until the last part arrives, then starts MessageService with the final result
 * code and shows a toast.
 */
package com.lanbenex.android.facebooksms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SendSmsResultReceiver extends BroadcastReceiver {
	private static final String TAG = SendSmsResultReceiver.class.getSimpleName();
	
	private static final String EXTRA_PART_NUMBER = "MESSAGE_PART_NUMBER";
	private static final String EXTRA_PART_COUNT = "MESSAGE_PART_COUNT";
	private static final String EXTRA_SEND_ID = "SEND_ID";

	// Each part of each send takes its own request code, so no PendingIntent of an earlier send,
	// with its extras, is reused; the first part's code identifies the send.
	private static int nextRequestCode = 0;
	// The first failed result of each send whose last part has not been reported yet.
	private static final Map<Integer, Integer> failedSendResults = new HashMap<Integer, Integer>();

	/**
	 * Passes no message id, so each part's intent is built as a new message on the thread.
	 */
	public static ArrayList<PendingIntent> createNewSentMessageOnThreadPendingIntents(
			Context context, String receiverPhoneNumber, long messageThreadId, CharSequence message,
			int messageParts) {

		return createSentMessagePendingIntents(context, receiverPhoneNumber, 
				messageThreadId, null, message, messageParts);
	}

	/**
	 * Passes the stored message id, which makes each part's intent a retry of that message.
	 */
	public static ArrayList<PendingIntent> createRetrySentMessageOnThreadPendingIntents(
			Context context, String receiverPhoneNumber, long messageThreadId, long messageId,
			CharSequence message, int messageParts) {
		
		return createSentMessagePendingIntents(context, receiverPhoneNumber,
				messageThreadId, messageId, message, messageParts);
	}
	
	/**
	 * Builds the same retry intent the pending intents carry, but with no part extras and no
	 * PendingIntent around it.
	 */
	public static Intent createRetrySentMessageOnThreadIntent(Context context, String phoneNumber,
			long messageThreadId, long messageId, CharSequence message) {
		
		return NewSmsMessageHandlerIntent.createRetrySentMessageOnThreadIntent(context,
				SendSmsResultReceiver.class,phoneNumber, messageThreadId,
				messageId, message);
	}

	private static ArrayList<PendingIntent> createSentMessagePendingIntents(
			Context context, String phoneNumber, long messageThreadId, Long messageId,
			CharSequence message, int messageParts) {
	
		ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
		// The send id is the request code the first part is about to take. For example, with
		// nextRequestCode at 5 and 3 parts, the parts take codes 5, 6 and 7, all carry send id 5,
		// and the counter ends at 8. With zero parts the list is empty and the counter does not
		// move.
		int sendId = nextRequestCode;
		
		for (int i=1; i <= messageParts ; i++) {
			
			Intent intent;
			if( messageId != null ) {
				intent = NewSmsMessageHandlerIntent.createRetrySentMessageOnThreadIntent(
								context, SendSmsResultReceiver.class, phoneNumber, 
								messageThreadId, messageId, message);
			} else {
				intent = NewSmsMessageHandlerIntent.createNewSentMessageOnThreadIntent(
								context, SendSmsResultReceiver.class, phoneNumber, 
								messageThreadId, message);				
			}
			
			intent.putExtra(EXTRA_PART_NUMBER, i);
			intent.putExtra(EXTRA_PART_COUNT, messageParts);
			intent.putExtra(EXTRA_SEND_ID, sendId);
			
			// FLAG_ONE_SHOT lets each of these PendingIntents fire only once.
			PendingIntent pi = PendingIntent.getBroadcast(context, 
					nextRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

			pendingIntents.add(pi);
		}
		return pendingIntents;
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		int resultCode = getResultCode();
		// Missing extras default to part 1 of 1 with send id 0, so such a broadcast is reported at
		// once as a single-part send.
		int messagePart = intent.getIntExtra(EXTRA_PART_NUMBER, 1);
		int messagePartCount = intent.getIntExtra(EXTRA_PART_COUNT, 1);
		int sendId = intent.getIntExtra(EXTRA_SEND_ID, 0);
		// Only a send's first failure is kept; a later failed part does not overwrite it.
		if (resultCode != Activity.RESULT_OK && !failedSendResults.containsKey(sendId)) {
			failedSendResults.put(sendId, resultCode);
		}
	
		// Only report once the last part of a multipart message has been handled, with the first
		// failure of any part
		if( messagePart == messagePartCount ) {
			// Removing the entry ends the send. For example, if part 2 of 3 failed and part 3
			// succeeded, the code stored from part 2 replaces part 3's RESULT_OK here, and the
			// toast says the message was not sent.
			Integer failedResultCode = failedSendResults.remove(sendId);
			if (failedResultCode != null) {
				resultCode = failedResultCode;
			}
			int messageResId = 
			(resultCode == Activity.RESULT_OK) ?
					R.string.text_messageSent : R.string.text_messageNotSent;
			
			Intent serviceIntent = new Intent(context, MessageService.class);
			
			NewSmsMessageHandlerIntent.populateExtras(serviceIntent, intent);
			serviceIntent.putExtra(NewSmsMessageHandlerIntent.EXTRA_SEND_SMS_ERROR_CODE, resultCode);
			
			context.startService(serviceIntent);
		
			Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
		}
	}
}
