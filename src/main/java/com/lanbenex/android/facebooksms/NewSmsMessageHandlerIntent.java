/*
 * Builds and copies the intents that carry SMS text, phone number and ids to MessageService, which
 * tells a received message from a sent one by whether a thread id is present. Each builder layers
 * onto the previous one: the base new-message intent, then a thread id for sent messages, then a
 * message id for retries.
 */
package com.lanbenex.android.facebooksms;

import android.content.Context;
import android.content.Intent;

public class NewSmsMessageHandlerIntent {
	static final String SUBJECT_NEWSMS = "NEWSMS";
	
	static final String EXTRA_SEND_SMS_ERROR_CODE = "ERRORCODE";
	static final String EXTRA_MESSAGETHREADID = "THREADID";
	static final String EXTRA_MESSAGEID = "MSGID";

	public static Intent createNewSentMessageOnThreadIntent(Context context, Class<?> cls, CharSequence destinationPhoneNumber, long messageThreadId, CharSequence text) {
		Intent intent = createNewMessageIntent(context, cls, destinationPhoneNumber, text);
		// The thread id makes MessageService treat the intent as an outgoing message on that
		// thread rather than a newly received SMS.
		intent.putExtra(EXTRA_MESSAGETHREADID, messageThreadId);
		return intent;
	}
	
	public static Intent createRetrySentMessageOnThreadIntent(Context context, Class<SendSmsResultReceiver> cls, String destinationPhoneNumber, long messageThreadId, long messageId, CharSequence text) {
		Intent intent = createNewSentMessageOnThreadIntent(context, cls, destinationPhoneNumber, messageThreadId, text);
		// A message id other than -1 marks a retry: MessageService then updates the existing
		// record's time instead of adding a new one.
		intent.putExtra(EXTRA_MESSAGEID, messageId);
		return intent;
	}
	
	//Visible for Sent SMS Results Receiver
	public static Intent createNewMessageIntent(Context context, Class<?> cls, CharSequence destinationPhoneNumber, CharSequence text) {
		Intent intent = new Intent(context.getApplicationContext(), cls);
		intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT_NEWSMS);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, destinationPhoneNumber);
		
		return intent;
	}
	
	//Visible for Sent SMS Results Receiver
	public static void populateExtras(Intent destinationIntent, Intent source) {
		// Absent ids are copied as -1, the same default MessageService reads for missing ids, so
		// the destination is handled like the source.
		destinationIntent.putExtra(NewSmsMessageHandlerIntent.EXTRA_MESSAGEID, source.getLongExtra(NewSmsMessageHandlerIntent.EXTRA_MESSAGEID, -1));
		destinationIntent.putExtra(NewSmsMessageHandlerIntent.EXTRA_MESSAGETHREADID, source.getLongExtra(NewSmsMessageHandlerIntent.EXTRA_MESSAGETHREADID, -1));
		destinationIntent.putExtra(Intent.EXTRA_SUBJECT, source.getStringExtra(Intent.EXTRA_SUBJECT));
		destinationIntent.putExtra(Intent.EXTRA_TEXT, source.getCharSequenceExtra(Intent.EXTRA_TEXT));
		destinationIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, source.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
	}
}
