/*
 * Drives the message import, started from MainActivity's menu or from
 * MessageService.importMessages, and checks what messages.db holds afterwards. Each test seeds the
 * SMS provider and starts the service with phone.runStartedServices. waitForImport then polls
 * isImportRunning while idling the phone, so the import runs off the test thread while posted
 * main-thread work still gets done. HoldingSmsProvider's static latches let a test pause the
 * import at one folder read and deliver an SMS inside that window. This checks that the SMS ends
 * up stored exactly once. Thread ids come from IncomingSmsTest.currentThreadId.
 */
package com.lanbenex.android.facebooksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lanbenex.android.facebooksms.activity.MainActivity;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;
import com.lanbenex.android.sms.SMSWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.Phone;
import stubs.SmsContentProvider;

/**
 * Job 6: "Import messages" rebuilds messages.db from the SMS inbox and sent box.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * fillInbox and insertSent give this number two received comments and one sent reply, which
	 * are the three rows of its rebuilt thread.
	 */
	private static final String NUMBER = "32665150";
	/**
	 * In fillInbox this number sends one wall post; the second test also delivers its photo
	 * comments during the import.
	 */
	private static final String OTHER_NUMBER = "32665151";
	/**
	 * The assertions expect this text's thread subject to be "Comments on Ann Smith's status".
	 */
	private static final String COMMENT = "Bob Jones commented on Ann Smith's status: \"Have fun!\"";

	/**
	 * The SMS stand-in, made to hold the importer when it next reads the given folder, so that an
	 * SMS can arrive while the import runs; it counts the reads of the inbox.
	 */
	public static class HoldingSmsProvider extends SmsContentProvider {
		/**
		 * This is compared with the last path segment of each queried URI, such as "inbox" or
		 * "sent". While it is null no segment equals it, so the latches are never touched.
		 */
		static String heldFolder;
		/**
		 * startHeldImport sets this to a count of 1. The first matching query counts it down,
		 * which makes the hold one-shot.
		 */
		static CountDownLatch reached;
		/**
		 * The test counts this down to let the blocked query go on.
		 */
		static CountDownLatch release;
		/**
		 * This is static, so the test resets it before the import it measures.
		 */
		static int inboxReads;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The read is counted before any hold, so a read that blocks is still counted once.
			inboxReads += "inbox".equals(uri.getLastPathSegment()) ? 1 : 0;
			// Once reached is at zero, later queries of the same folder pass straight through.
			if (uri.getLastPathSegment().equals(heldFolder) && reached.getCount() > 0) {
				reached.countDown();
				try {
					// The 10-second bound keeps a test that never releases from hanging forever;
					// after it the query simply carries on.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// query cannot throw a checked exception, so the interrupt is wrapped.
					throw new IllegalStateException(e);
				}
			}
			// After the hold, the real rows are returned so the import sees the same data as
			// without a hold.
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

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
	public void importRebuildsThreadsFromInboxAndSentBox() throws Exception {
		fillInbox();
		// This row is not among the four recent messages or two numbers asserted below, so the
		// rebuild does not keep what messages.db held before.
		db.addSimpleMessage("32660000", "stored before the import", 500L);
		insertSent(NUMBER, "Thanks both", 5000L);
		// This reply goes to the number whose SMS is not counted, and it is absent from the result
		// as well.
		insertSent("+4477001234", "Sure", 6000L);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_import));
		// The menu click only starts the service; this runs it.
		phone.runStartedServices();
		MessageService service = phone.getService(MessageService.class);
		Notification importing = shadowOf(service).getLastForegroundNotification();
		assertEquals("Importing messages", shadowOf(importing).getContentTitle().toString());
		// The import runs under an ongoing foreground notification.
		assertTrue((importing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		waitForImport(service);

		// 4 = the three inbox SMS that are counted (two from NUMBER, one from OTHER_NUMBER) plus
		// the reply "Thanks both"; the "+4477001234" SMS and reply are left out.
		assertEquals(4, db.getRecentMessages().getCount());
		assertEquals(2, db.getAllOrigNumbers().length);
		Cursor thread = db.getMessageThread_Messages(threadIdOf(NUMBER));
		assertEquals(3, thread.getCount());
		thread.moveToLast();
		// The reply has the time 5000, after the inbox SMS at 1000 and 4000, so it is the last
		// row. It carries MY_CONVERSATION_ID as its sender.
		assertEquals(FacebookMessageDetails.MY_CONVERSATION_ID, thread.getString(0));
		assertEquals("Thanks both", thread.getString(1));
		thread.close();
		Cursor info = db.getMessageThreadInfo(threadIdOf(NUMBER));
		info.moveToFirst();
		assertEquals("Comments on Ann Smith's status", info.getString(2));
		info.close();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void smsArrivingDuringTheImportIsProcessedOnceAfterIt() throws Exception {
		// Registers the holding provider for the "sms" authority, so every query the importer
		// makes goes through it.
		Robolectric.setupContentProvider(HoldingSmsProvider.class, "sms");
		HoldingSmsProvider.inboxReads = 0;
		fillInbox();

		// Held after the inbox was read: the new SMS waits for the import's end. A second import
		// request meanwhile starts nothing.
		MessageService service = startHeldImport("sent");
		phone.receiveSms(OTHER_NUMBER, "Eve Moss commented on your photo: \"Cute!\"");
		// This second request comes while the first import is still held; inboxReads staying at 1
		// shows it read nothing.
		MessageService.importMessages(app);
		phone.runStartedServices();
		HoldingSmsProvider.release.countDown();
		waitForImport(service);
		assertEquals(1, HoldingSmsProvider.inboxReads);
		// 4 = the three counted inbox SMS plus "Cute!", which is processed once the import ends.
		assertEquals(4, db.getRecentMessages().getCount());
		// A count of 1 shows the SMS was neither lost nor stored twice.
		assertEquals(1, countStored("Cute!"));

		// Held before the inbox was read: the import takes the new SMS and the queue skips it.
		startHeldImport("inbox");
		phone.receiveSms(OTHER_NUMBER, "Eve Moss commented on your photo: \"So cute!\"");
		HoldingSmsProvider.release.countDown();
		waitForImport(service);
		// 5 = the three counted SMS from fillInbox plus "Cute!" and "So cute!", all read from the
		// inbox by this rebuild.
		assertEquals(5, db.getRecentMessages().getCount());
		assertEquals(1, countStored("So cute!"));
	}

	@Test
	public void importThatCannotStartEndsAndLetsTheServiceStop() {
		// The installed language pack's file is gone, so no message processor can be made.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CURRENT_LOCALE_URI", "file:///no/such/lang-de.xml").commit();
		MessageService.importMessages(app);
		phone.runStartedServices();
		MessageService service = phone.getService(MessageService.class);
		assertFalse(service.isImportRunning());
		// Even though the import fails, the service still stops itself and does not linger.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/**
	 * Of these four SMS, the tests expect every one to be stored except the one from
	 * "+4477001234".
	 */
	private void fillInbox() {
		SMSWriter.saveSMSToInbox(app, NUMBER, COMMENT, true, 1000L);
		SMSWriter.saveSMSToInbox(app, "+4477001234", "Lunch at noon?", true, 2000L);
		SMSWriter.saveSMSToInbox(app, OTHER_NUMBER, "Dan Lee posted on your wall: \"Hi!\"", true, 3000L);
		SMSWriter.saveSMSToInbox(app, NUMBER, "Carl Berg also commented on Ann's status: \"Me too\"", true, 4000L);
	}

	/**
	 * The latches are set before the import starts so the provider sees them on its first read.
	 * The method waits up to 10 seconds for the importer to reach the folder and returns the
	 * service with the import still running.
	 */
	private MessageService startHeldImport(String folder) throws InterruptedException {
		HoldingSmsProvider.heldFolder = folder;
		HoldingSmsProvider.reached = new CountDownLatch(1);
		HoldingSmsProvider.release = new CountDownLatch(1);
		MessageService.importMessages(app);
		phone.runStartedServices();
		assertTrue(HoldingSmsProvider.reached.await(10, TimeUnit.SECONDS));
		MessageService service = phone.getService(MessageService.class);
		assertTrue(service.isImportRunning());
		return service;
	}

	/**
	 * Counts the rows of the recent list whose column 1, the message text, equals text.
	 */
	private int countStored(String text) {
		int count = 0;
		Cursor c = db.getRecentMessages();
		while (c.moveToNext()) {
			count += text.equals(c.getString(1)) ? 1 : 0;
		}
		c.close();
		return count;
	}

	/**
	 * Polls at most 200 times at 25 ms, about 5 seconds. Each round idles the phone so that work
	 * the import posted to the main thread can run.
	 */
	private void waitForImport(MessageService service) throws InterruptedException {
		for (int i = 0; i < 200 && service.isImportRunning(); i++) {
			Thread.sleep(25);
			phone.idle();
		}
		assertFalse(service.isImportRunning());
	}

	private void insertSent(String number, String text, long time) {
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", text);
		values.put("date", time);
		// The row is written straight to the sent box with no app code involved, as a reply made
		// in another app would be.
		app.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	}

	private long threadIdOf(String number) {
		return IncomingSmsTest.currentThreadId(db, number);
	}
}
