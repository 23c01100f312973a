/*
 * Delivers SMS through phone.receiveSms and checks the SMS inbox, the threads in messages.db and
 * the posted notification. receiveSms returns whether the app took the message, and the tests
 * change the "MODE" and "ENABLED" preferences to change which messages are taken. The static
 * currentThreadId is also used by the import and reply tests to find the thread that a number's
 * next message would continue.
 */
package com.lanbenex.android.facebooksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanbenex.android.facebooksms.activity.MainActivity;
import com.lanbenex.android.facebooksms.fragment.ViewMessageThreadFragment;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.Phone;

/**
 * Job 1: an incoming SMS, delivered as the radio does, through FacebookSmsReceiver and
 * MessageService to messages.db and a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
	static final String FACEBOOK_NUMBER = "32665150";

	private Application app;
	private Phone phone;
	private MessagesDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		phone = new Phone(app);
		db = ((FacebookSMSApplication) app).getDatabase();
	}

	@Test
	public void recognisedSmsIsStoredNotifiedAndItsNotificationOpensTheThread() throws Exception {
		// true means the app took the SMS.
		assertTrue(phone.receiveSms(FACEBOOK_NUMBER, "Bob Jones commented on Ann Smith's status: \"Have fun!\""));

		// The taken SMS is also written to the system inbox.
		assertEquals(1, count(Uri.parse("content://sms/inbox")));
		Cursor thread = db.getCurrentOrigNumberMessageThread(FACEBOOK_NUMBER);
		assertTrue(thread.moveToFirst());
		// Column 2 of the thread cursor is the subject.
		assertEquals("Comments on Ann Smith's status", thread.getString(2));
		thread.close();

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		// The title is made from the commenter and the status owner. The text is the comment with
		// its quotes removed.
		assertEquals("Bob Jones to Ann Smith", shadowOf(notification).getContentTitle().toString());
		assertEquals("Have fun!", shadowOf(notification).getContentText().toString());
		// Not addressed to the user: the app's own sound plays.
		app.getContentResolver().openInputStream(notification.sound).close();

		// Opens MainActivity with the intent held in the notification's PendingIntent, as a tap on
		// the notification would.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
		phone.idle();
		// Turning the phone keeps the one thread screen on the back stack.
		controller.recreate();
		phone.idle();
		MainActivity activity = controller.get();
		// A count of 1 means that recreating the activity did not push a second thread screen.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		ViewMessageThreadFragment shown = (ViewMessageThreadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertEquals("Comments on Ann Smith's status", ((TextView) shown.getView().findViewById(R.id.textSubject)).getText().toString());
	}

	@Test
	public void commentsOnOneItemShareAThreadAndANewTopicStartsAnother() {
		phone.receiveSms(FACEBOOK_NUMBER, "Bob Jones commented on Ann Smith's status: \"Have fun!\"");
		long first = currentThreadId();
		// "Ann" abbreviates the thread owner "Ann Smith"
		phone.receiveSms(FACEBOOK_NUMBER, "Carl Berg also commented on Ann's status: \"Me too\"");
		// The abbreviated owner is matched to the existing thread, so the thread id is unchanged.
		assertEquals(first, currentThreadId());
		assertEquals(2, db.getMessageThread_Messages(first).getCount());

		phone.receiveSms(FACEBOOK_NUMBER, "Ann Smith updated their status: Home again");
		// A status update is a new topic, so the number's current thread changes.
		assertNotEquals(first, currentThreadId());
	}

	@Test
	public void byNumberModeTakesSendersInTheRangeWithOrWithoutPlus() {
		// In mode "N" the sender number decides, and the text does not matter.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MODE", "N").commit();

		// The "+" prefix on the number is accepted.
		assertTrue(phone.receiveSms("+" + FACEBOOK_NUMBER, "Any text at all"));
		Cursor thread = db.getCurrentOrigNumberMessageThread("+" + FACEBOOK_NUMBER);
		assertTrue(thread.moveToFirst());
		// Column 3 of the thread cursor is the thread id.
		assertEquals(1, db.getMessageThread_Messages(thread.getLong(3)).getCount());

		// The same text from this number is refused in mode "N".
		assertFalse(phone.receiveSms("32665300", "Any text at all"));
		assertFalse(db.getCurrentOrigNumberMessageThread("32665300").moveToFirst());
	}

	@Test
	public void otherSmsPassAndDisabledRecognitionStoresNothing() {
		assertFalse(phone.receiveSms("+4477001234", "Lunch at noon?"));

		// With recognition disabled, even a recognisable SMS from FACEBOOK_NUMBER is not taken.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ENABLED", false).commit();
		assertFalse(phone.receiveSms(FACEBOOK_NUMBER, "Ann Smith updated their status: Home again"));

		// Neither refused SMS reached the system inbox or messages.db.
		assertEquals(0, count(Uri.parse("content://sms/inbox")));
		assertEquals(0, db.getRecentMessages().getCount());
	}

	private long currentThreadId() {
		return currentThreadId(db, FACEBOOK_NUMBER);
	}

	/**
	 * The id of the thread that a new message from the number would continue.
	 */
	public static long currentThreadId(MessagesDatabase db, String number) {
		// This does not check moveToFirst, so a number with no thread makes getLong throw instead
		// of returning an id.
		Cursor thread = db.getCurrentOrigNumberMessageThread(number);
		thread.moveToFirst();
		long id = thread.getLong(3);
		thread.close();
		return id;
	}

	private int count(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
