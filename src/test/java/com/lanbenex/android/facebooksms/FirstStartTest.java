/*
 * Robolectric tests for the app's first start and for upgrades. Each test begins with the sound
 * file deleted, then builds MainActivity or calls the application's onCreate. It checks the
 * notification preferences, the copied file, the posted notifications, the started service and the
 * scheduled alarm, with the Phone stub delivering the SMS.
 */
package com.lanbenex.android.facebooksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lanbenex.android.facebooksms.activity.MainActivity;
import com.lanbenex.android.langpack.scheduler.TimerHandler;
import com.lanbenex.android.langpack.updater.LanguagePackUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.Phone;

/**
 * Jobs 10 and 11: the notification sound set up on the first start, the sound each kind of
 * message plays, and what a new version of the app does when it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	/**
	 * The URI the test expects the copied sound to get in the OTHER and STATUS preferences.
	 */
	private static final String SCANNED_SOUND = "content://media/external/audio/media/1";

	private Application app;
	private Phone phone;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		phone = new Phone(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each test starts without a copied sound, so the copy is observed fresh.
		new File(AppResourceExtractor.NOTIFICATIONS_FILE).delete();
	}

	@Test
	public void firstStartCopiesTheSoundAndEachKindOfMessagePlaysItsSound() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		File sound = new File(AppResourceExtractor.NOTIFICATIONS_FILE);
		// OTHERNOTIFICATIONSURI is the value awaited as the sign that the first-start work is
		// done; the loop waits at most 100 × 20 ms = 2 s, idling the phone each round.
		for (int i = 0; i < 100 && prefs.getString("OTHERNOTIFICATIONSURI", null) == null; i++) {
			Thread.sleep(20);
			phone.idle();
		}
		assertTrue(sound.getPath().endsWith("/media/audio/notifications/facebooksms.mp3"));
		// The copy must have the raw resource's full length.
		assertEquals(app.getResources().openRawResourceFd(R.raw.sound).getLength(), sound.length());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), prefs.getString("PERSONALNOTIFICATIONSURI", null));
		assertEquals(SCANNED_SOUND, prefs.getString("OTHERNOTIFICATIONSURI", null));
		assertEquals(SCANNED_SOUND, prefs.getString("STATUSNOTIFICATIONSURI", null));
		// A successful first start posts no notification.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		phone.receiveSms("32665150", "Carl Berg posted on your wall: \"Happy birthday!\"");
		phone.receiveSms("32665151", "Ann Smith updated their status: Off to the beach!");
		phone.receiveSms("32665152", "Bob Jones commented on Ann Smith's status: \"Have fun!\"");
		Uri statusSound = Uri.parse("content://media/external/audio/media/7");
		// The status sound is changed between messages, and only the fourth message, which arrives
		// after the change, must play the new URI, so the sound is read per message.
		prefs.edit().putString("STATUSNOTIFICATIONSURI", statusSound.toString()).commit();
		phone.receiveSms("32665153", "Dan Lee updated their status: Home");
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// In order, the wall post plays the personal sound, while the status update and the
		// comment play the scanned sound.
		assertEquals(4, posted.size());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, posted.get(0).sound);
		assertEquals(Uri.parse(SCANNED_SOUND), posted.get(1).sound);
		assertEquals(Uri.parse(SCANNED_SOUND), posted.get(2).sound);
		assertEquals(statusSound, posted.get(3).sound);
	}

	@Test
	public void setPreferencesCopyNothingAndAFailedCopyLeavesADismissibleNotification() {
		// With both sounds already chosen, nothing is copied and nothing is posted.
		prefs.edit().putString("PERSONALNOTIFICATIONSURI", "a").putString("OTHERNOTIFICATIONSURI", "b").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		phone.idle();
		assertFalse(new File(AppResourceExtractor.NOTIFICATIONS_FILE).exists());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		prefs.edit().clear().commit();
		// A directory at the sound's path makes the copy fail, which must leave exactly one
		// notification flagged only as auto-cancel.
		new File(AppResourceExtractor.NOTIFICATIONS_FILE).mkdirs();
		Robolectric.buildActivity(MainActivity.class).setup();
		phone.idle();
		List<Notification> failed = shadowOf(notifications).getAllNotifications();
		assertEquals(1, failed.size());
		assertEquals(Notification.FLAG_AUTO_CANCEL, failed.get(0).flags);
		// Removes the directory so it cannot affect later tests.
		new File(AppResourceExtractor.NOTIFICATIONS_FILE).delete();
	}

	@Test
	public void newVersionKeepsUserValuesConvertsNumbersAndSchedulesTheUpdate() {
		// These defaults are already present from the application's creation, before any activity
		// is built.
		assertEquals("1440", prefs.getString("LANGPACK_UPDATE_INTERVAL", null));
		assertEquals(32665199L, prefs.getLong("SENDERNUMBER_MAX", 0));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// The same version starting again does nothing of the update.
		prefs.edit().putInt("SENDERNUMBER_MIN", 32665111).commit();
		// Scheduling with 0 and clearing the started services first makes the null checks below
		// see only what onCreate does.
		TimerHandler.scheduleTimer(app, 0);
		shadowOf(app).clearStartedServices();
		app.onCreate();
		assertEquals(32665111, prefs.getInt("SENDERNUMBER_MIN", 0));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// An older version's values: numbers stored as ints, the user's own mode, no defaults mark.
		prefs.edit().putInt("APP_VERSION", 0).putInt("SENDERNUMBER_MAX", 32665160).putString("MODE", "N").commit();
		// Clearing the defaults mark makes onCreate treat the defaults as not yet set.
		app.getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, Context.MODE_PRIVATE).edit().clear().commit();
		app.onCreate();
		// The upgrade stores version 1, reads both int numbers back as longs, and keeps the user's
		// MODE.
		assertEquals(1, prefs.getInt("APP_VERSION", 0));
		assertEquals(32665111L, prefs.getLong("SENDERNUMBER_MIN", 0));
		assertEquals(32665160L, prefs.getLong("SENDERNUMBER_MAX", 0));
		assertEquals("N", prefs.getString("MODE", null));
		assertEquals(LanguagePackUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, matching the 1440-minute default.
		assertEquals(24 * 60 * 60 * 1000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
		// 32665150 lies inside the converted range 32665111..32665160, and the stub must report
		// true whatever the text.
		assertTrue(phone.receiveSms("32665150", "Any text at all"));
	}
}
