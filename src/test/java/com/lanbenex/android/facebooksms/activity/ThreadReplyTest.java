/*
 * Opens threads from the recent list or by thread id, types replies and sends them with
 * R.id.btnSendMessage. The shadow SmsManager records each send, and phone.radioSent then delivers
 * the radio's result, which the thread stores. A failed reply shows "Not sent". The tests give a
 * reply the time Long.MAX_VALUE to make it an unsent one, and expect a real time in column 5 once
 * it is sent. setUp gives each test one received comment from NUMBER.
 */
package com.lanbenex.android.facebooksms.activity;

import static com.lanbenex.android.facebooksms.activity.MainScreenTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.FacebookSMSApplication;
import com.lanbenex.android.facebooksms.IncomingSmsTest;
import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.TimeUnit;

import stubs.Phone;

/**
 * Jobs 3 and 4: a thread opened from the recent messages, a reply sent by SMS with the radio's
 * result stored, and the resend of a reply that was not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadReplyTest {
	private static final String NUMBER = "32665150";
	private static final String OTHER_NUMBER = "32665151";

	private Application app;
	private Phone phone;
	private MessagesDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		phone = new Phone(app);
		db = ((FacebookSMSApplication) app).getDatabase();
		// Each test starts with this comment as NUMBER's current thread and as the newest recent
		// row.
		phone.receiveSms(NUMBER, "Bob Jones commented on Ann Smith's status: \"Have fun!\"");
	}

	@Test
	public void replyIsSentStoredWithItsResultAndShownInTheOpenThread() throws Exception {
		View thread = openNewestThread();
		assertEquals("Comments on Ann Smith's status", ((TextView) thread.findViewById(R.id.textSubject)).getText().toString());

		send(thread, "See you there");
		// The reply goes to the thread's number.
		assertEquals(NUMBER, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		phone.radioSent(Activity.RESULT_OK);

		send(thread, "Bring a towel");
		// This reply fails and is expected below as "Not sent".
		phone.radioSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

		// A long reply goes in parts; one failed part leaves it not sent.
		String longReply = new String(new char[20]).replace("\0", "Have a nice trip! ");
		send(thread, longReply);
		phone.radioSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE, Activity.RESULT_OK);

		ListView messages = (ListView) thread.findViewById(R.id.listView1);
		// 4 = the received comment plus the three replies.
		assertEquals(4, messages.getAdapter().getCount());
		assertEquals("Have fun!", rowText(messages, 0, R.id.textMessage));
		assertEquals("See you there", rowText(messages, 1, R.id.textMessage));
		assertEquals("You replied", rowText(messages, 1, R.id.textSenderName));
		assertEquals("Bring a towel", rowText(messages, 2, R.id.textMessage));
		assertEquals("Not sent", rowText(messages, 2, R.id.textDateTime));
		assertEquals(longReply, rowText(messages, 3, R.id.textMessage));
		assertEquals("Not sent", rowText(messages, 3, R.id.textDateTime));

		Cursor sent = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null);
		// Only the reply that was sent is written to the sent box.
		assertEquals(1, sent.getCount());
		sent.close();
	}

	@Test
	public void sameReplyResentOnTwoThreadsBeforeTheRadioAnswersIsMarkedSentOnEach() {
		phone.receiveSms(OTHER_NUMBER, "Dan Lee posted on your wall: \"Hi!\"");
		long[] threadIds = {IncomingSmsTest.currentThreadId(db, NUMBER), IncomingSmsTest.currentThreadId(db, OTHER_NUMBER)};
		for (long threadId : threadIds) {
			// Long.MAX_VALUE makes each "OK" an unsent reply and the last row of its thread.
			db.addMessageToThread(threadId, FacebookMessageDetails.MY_CONVERSATION_ID, "OK", Long.MAX_VALUE);
		}
		ShadowSmsManager.TextMultipartParams first = resendLastReply(threadIds[0]);
		// The second resend goes to OTHER_NUMBER, so the same text "OK" is now waiting for the
		// radio on two threads.
		assertEquals(OTHER_NUMBER, resendLastReply(threadIds[1]).getDestinationAddress());

		// The first send is answered by its own params; the next call answers the latest send.
		phone.radioSent(first, Activity.RESULT_OK);
		phone.radioSent(Activity.RESULT_OK);
		for (long threadId : threadIds) {
			Cursor c = db.getMessageThread_Messages(threadId);
			c.moveToLast();
			assertEquals("OK", c.getString(1));
			// Both rows now have a real time, so the two equal texts were not mixed up between
			// threads.
			assertNotEquals(Long.MAX_VALUE, c.getLong(5));
			c.close();
		}
	}

	@Test
	public void onlyTheCurrentThreadOfTheNumberSendsAndEmptyTextSendsNothing() {
		View current = openNewestThread();
		send(current, "");
		// An empty text sends nothing at all.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// A new topic starts a new thread for NUMBER, which moves the older thread to recent row
		// 1.
		phone.receiveSms(NUMBER, "Ann Smith updated their status: Home again");
		View old = openRecentRow(1);
		// A thread that is no longer current cannot send: its button is disabled and its text box
		// shows the inactive string.
		assertFalse(old.findViewById(R.id.btnSendMessage).isEnabled());
		assertEquals(app.getString(R.string.inactive), ((TextView) old.findViewById(R.id.editText1)).getText().toString());
	}

	@Test
	public void longPressOnANotSentReplyResendsThatReply() throws Exception {
		long threadId = IncomingSmsTest.currentThreadId(db, NUMBER);
		// The id is kept so that this reply can be told apart from the other failed one.
		long firstFailed = db.addMessageToThread(threadId, FacebookMessageDetails.MY_CONVERSATION_ID, "first try", Long.MAX_VALUE).getMessageId();
		db.addMessageToThread(threadId, FacebookMessageDetails.MY_CONVERSATION_ID, "second try", Long.MAX_VALUE);
		ListView messages = (ListView) openNewestThread().findViewById(R.id.listView1);

		// Row 1 is "first try", since row 0 is the received comment.
		longPress(messages, 1);
		// The list rebinds the pressed row's view to another row before an option is chosen.
		messages.getAdapter().getView(2, messages.getChildAt(1 - messages.getFirstVisiblePosition()), messages);
		// Option 0 is the resend.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("first try", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
		phone.radioSent(Activity.RESULT_OK);

		Cursor c = db.getMessageThread_Messages(threadId);
		while (c.moveToNext()) {
			// Column 6 is the message id.
			if (c.getLong(6) == firstFailed) {
				assertNotEquals(Long.MAX_VALUE, c.getLong(5));
			} else if ("second try".equals(c.getString(1))) {
				// The other failed reply keeps Long.MAX_VALUE, so only the pressed one was resent.
				assertEquals(Long.MAX_VALUE, c.getLong(5));
			}
		}
		c.close();
	}

	/**
	 * A finger held on the row until the long press fires, as on the phone's screen.
	 */
	private static void longPress(ListView list, int position) {
		// Child views are indexed from the first visible row, so position is shifted by
		// getFirstVisiblePosition.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving the looper on by twice the long-press timeout makes the pending long press fire
		// before the finger is lifted.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	private ShadowSmsManager.TextMultipartParams resendLastReply(long threadId) {
		// EXTRA_UID takes the thread id, so the thread opens without going through the recent
		// list.
		Intent open = new Intent(app, MainActivity.class).putExtra(Intent.EXTRA_UID, threadId);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		phone.idle();
		// Row 1 is the "OK" reply, which comes after the received message.
		longPress((ListView) activity.findViewById(R.id.listView1), 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	private View openNewestThread() {
		return openRecentRow(0);
	}

	/**
	 * A fresh MainActivity opens on the recent list, and the row is tapped; the view returned is
	 * the thread fragment's.
	 */
	private View openRecentRow(int position) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		phone.idle();
		ListView recent = (ListView) activity.findViewById(R.id.listView1);
		recent.performItemClick(null, position, recent.getAdapter().getItemId(position));
		phone.idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	private void send(View thread, String text) {
		((TextView) thread.findViewById(R.id.editText1)).setText(text);
		((Button) thread.findViewById(R.id.btnSendMessage)).performClick();
		// Idling lets the send and the list refresh finish before the caller checks.
		phone.idle();
	}

}
