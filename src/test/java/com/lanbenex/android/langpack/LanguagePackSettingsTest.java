/*
 * Runs the settings and language pack screen against a local HTTP server. Before each test, the
 * server starts on a temporary copy of stubs/langpacks and its address is written to
 * LANGPACK_UPDATE_URL; it is stopped after each test. Downloads finish asynchronously, so the
 * tests poll with waitFor, idling the main looper between checks, until a toast, the pack list or
 * the installed pack name appears. An installed pack is checked by passing SMS through
 * Phone.receiveSms and by reading LocaleManager's current locale. The timer tests fire alarms and
 * run started services by hand to follow the update path online and offline.
 */
package com.lanbenex.android.langpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.lanbenex.android.EditIntegerPreference;
import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.locale.LocaleLoader;
import com.lanbenex.android.facebooksms.message.parser.FacebookSMSProcessor;
import com.lanbenex.android.langpack.activity.ListLanguagePacksActivity;
import com.lanbenex.android.langpack.preference.LanguagePackPreference;
import com.lanbenex.android.langpack.providers.XmlLanguagePackProvider;
import com.lanbenex.android.langpack.rest.RestService;
import com.lanbenex.android.langpack.scheduler.NetworkStateListener;
import com.lanbenex.android.langpack.updater.LanguagePackUpdateService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.LangPackServer;
import stubs.Phone;

/**
 * Job 8: the settings and language pack screen, with the language pack server stand-in, and the
 * scheduled update of the installed pack.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackSettingsTest {
	private static final String GERMAN_COMMENT = "Ann hat deinen Status kommentiert: \"Toll\"";
	private static final String ENGLISH_STATUS = "Ann Smith updated their status: Home";

	private Application app;
	private Phone phone;
	private SharedPreferences prefs;
	private HttpServer server;
	private File serverFolder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		phone = new Phone(app);
		phone.allowBinding(RestService.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The server serves a temporary copy, so the files under stubs/langpacks are only read.
		serverFolder = Files.createTempDirectory("langpacks").toFile();
		for (File file : new File("stubs/langpacks").listFiles()) {
			Files.copy(file.toPath(), new File(serverFolder, file.getName()).toPath());
		}
		// Port 0 lets the system pick a free port, which is then read back to build the URL.
		server = LangPackServer.start(0, serverFolder);
		prefs.edit().putString("LANGPACK_UPDATE_URL", "http://localhost:" + server.getAddress().getPort() + "/").commit();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once.
		server.stop(0);
	}

	@Test
	public void settingsAreListedAndNumbersKeptAsLongs() {
		ListLanguagePacksActivity activity = open();
		for (String key : new String[] {"ENABLED", "MODE", "SENDERNUMBER_MIN", "SENDERNUMBER_MAX", "LANGUAGE",
				"LANGPACK_UPDATE_INTERVAL", "LANGPACK_UPDATE_URL", "PERSONALNOTIFICATIONSURI", "OTHERNOTIFICATIONSURI",
				"STATUSNOTIFICATIONSURI"}) {
			assertNotNull(key, activity.findPreference(key));
		}
		EditIntegerPreference min = (EditIntegerPreference) activity.findPreference("SENDERNUMBER_MIN");
		// 32665100 is the lower sender number shown before any change.
		assertEquals("32665100", min.getText());
		min.setText("32665000");
		assertEquals(32665000L, prefs.getLong("SENDERNUMBER_MIN", 0));
		// An unparsable value shows a toast and leaves the stored long unchanged.
		min.setText("abc");
		assertEquals("Not a valid number: \"abc\"", ShadowToast.getTextOfLatestToast());
		assertEquals(32665000L, prefs.getLong("SENDERNUMBER_MIN", 0));
	}

	@Test
	public void packListComesFromTheServerIndexFollowedByUserPacks() throws Exception {
		new XmlLanguagePackProvider(app).storeLanguagePack(LocaleManager.getInstance().getLocale(app), "My pack");
		// Before the screen opens, and with no server index read, only the bundled English and the
		// user pack are listed.
		assertArrayEquals(new CharSequence[] {"English", "My pack"}, new LanguagePackPreference(app).getEntries());

		ListLanguagePacksActivity activity = open();
		final LanguagePackPreference language = (LanguagePackPreference) activity.findPreference("LANGUAGE");

		// Waits until the list holds five entries: the four packs of the server index followed by
		// the user pack.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return language.getEntries().length == 5;
			}
		});
		assertArrayEquals(new CharSequence[] {"English", "Deutsch", "Deutsch (Österreich)", "Français", "My pack"}, language.getEntries());
		// Server packs use their upper-case code as the value. User packs use "xmllangpacks:" plus
		// the name, with its space written as +.
		assertArrayEquals(new CharSequence[] {"EN", "DE", "DE-AT", "FR", "xmllangpacks:My+pack"}, language.getEntryValues());
	}

	@Test
	public void choosingAPackDownloadsOrInstallsItAndResetsToTheBundledEnglish() throws Exception {
		// A minimal pack with one STATUS pattern; the named groups are written as &lt; and &gt;
		// because the regex sits inside XML text. Matching "Ann zzz hi" later shows this pack is
		// the active one.
		FacebookMessageLocale own = LocaleLoader.getLocale(new StringReader("<langpack><locale code=\"xx\">"
				+ "<pattern group=\"STATUS\" newtopic=\"true\">^(?&lt;SENDER&gt;.*?) zzz (?&lt;MESSAGE&gt;.*?)$</pattern>"
				+ "</locale></langpack>"), null);
		new XmlLanguagePackProvider(app).storeLanguagePack(own, "My pack");
		ListLanguagePacksActivity activity = open();
		ListPreference language = (ListPreference) activity.findPreference("LANGUAGE");

		// DE comes from the server; waitForInstalledPack polls until the installed name pref reads
		// Deutsch.
		language.setValue("DE");
		waitForInstalledPack("Deutsch");
		assertEquals(1, prefs.getInt("PREF_INSTALLED_LANGPACK_VERSION", 0));
		assertNotNull(prefs.getString("PREF_INSTALLED_LANGPACK_UPDATED_DATE", null));
		// receiveSms gives true for the German comment and false for the English status, so the
		// English patterns are no longer active.
		assertTrue(phone.receiveSms("32665150", GERMAN_COMMENT));
		assertFalse(phone.receiveSms("32665150", ENGLISH_STATUS));

		// The user pack is checked with no wait, so it takes effect directly when the value is
		// set.
		language.setValue("xmllangpacks:My+pack");
		assertNotNull(FacebookSMSProcessor.getFacebookMessageDetails(LocaleManager.getInstance().getLocale(app), "Ann zzz hi"));

		// EN is checked with no wait, and the English status is recognised again.
		language.setValue("EN");
		assertEquals("en", LocaleManager.getInstance().getLocale(app).getLocale());
		assertTrue(phone.receiveSms("32665150", ENGLISH_STATUS));
	}

	@Test
	public void aPackAndTheRegionalPackWhoseCodeStartsWithItsAreKeptApart() throws Exception {
		ListLanguagePacksActivity activity = open();
		ListPreference language = (ListPreference) activity.findPreference("LANGUAGE");
		language.setValue("DE-AT");
		waitForInstalledPack("Deutsch (Österreich)");
		language.setValue("DE");
		waitForInstalledPack("Deutsch");
		// The later choice wins even though DE is a prefix of DE-AT. Locale codes come back as de
		// and de-AT.
		assertEquals("de", LocaleManager.getInstance().getLocale(app).getLocale());

		// Both files stay, so going back installs the regional pack at once.
		language.setValue("DE-AT");
		assertEquals("de-AT", LocaleManager.getInstance().getLocale(app).getLocale());
	}

	@Test
	public void packForANewerAppOrAnUnreachableServerGivesAMessage() throws Exception {
		ListLanguagePacksActivity activity = open();
		ListPreference language = (ListPreference) activity.findPreference("LANGUAGE");
		// The index gives FR a minimum app version of 2, so a toast is shown and the installed
		// code stays en.
		language.setValue("FR");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "This language pack needs a newer version of the app.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("en", LocaleManager.getInstance().getInstalledLangCode(app));

		// Once the server is stopped, choosing DE cannot connect, and the toast is only checked
		// for the word "refused".
		server.stop(0);
		// reset clears earlier toasts, so the wait below sees only the new one.
		ShadowToast.reset();
		language.setValue("DE");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
	}

	@Test
	public void timerUpdatesTheInstalledPackOnlineOnceAndWaitsForTheNetworkOffline() throws Exception {
		// Running the services already started brings the installed English pack to version 2 from
		// the server, held in a single lang-en file.
		phone.runStartedServices();
		File[] englishFiles = englishFiles();
		assertEquals(1, englishFiles.length);
		assertEquals(2, prefs.getInt("PREF_INSTALLED_LANGPACK_VERSION", 0));
		assertNotNull(FacebookSMSProcessor.getFacebookMessageDetails(LocaleManager.getInstance().getLocale(app),
				"Ann wrote on your wall: \"Hi\""));

		// The same version again downloads nothing and leaves no file behind.
		phone.fireNextAlarm();
		phone.runStartedServices();
		// File equality compares paths, so the same names and count mean no file was added or left
		// behind.
		assertArrayEquals(englishFiles, englishFiles());

		// Offline, the alarm starts no service; instead the NetworkStateListener component is
		// enabled.
		phone.setOnline(false);
		phone.fireNextAlarm();
		assertNull(shadowOf(app).getNextStartedService());
		ComponentName listener = new ComponentName(app, NetworkStateListener.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));

		phone.setOnline(true);
		// Once back online, a connectivity broadcast starts the update service and disables the
		// listener again, so it reacts only once.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		phone.idle();
		assertEquals(LanguagePackUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(listener));
	}

	@Test
	public void changingTheUpdateIntervalReschedulesTheAlarm() {
		ListLanguagePacksActivity activity = open();
		ListPreference interval = (ListPreference) activity.findPreference("LANGPACK_UPDATE_INTERVAL");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// The interval value is in minutes: 60 gives an alarm repeating every 3,600,000 ms, and 0
		// leaves no alarm scheduled.
		interval.setValue("60");
		assertEquals(60 * 60 * 1000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
		interval.setValue("0");
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	private ListLanguagePacksActivity open() {
		ListLanguagePacksActivity activity = Robolectric.buildActivity(ListLanguagePacksActivity.class).setup().get();
		phone.idle();
		return activity;
	}

	/**
	 * Files in the app's files folder whose names start with lang-en.
	 */
	private File[] englishFiles() {
		return app.getFilesDir().listFiles(new java.io.FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("lang-en");
			}
		});
	}

	/**
	 * The installed name pref is the sign that the chosen pack is in place.
	 */
	private void waitForInstalledPack(final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return name.equals(prefs.getString("PREF_INSTALLED_LANGPACK_NAME", null));
			}
		});
	}

	/**
	 * Polls up to 750 times with 20 ms sleeps, about 15 seconds, idling the main looper each round
	 * so posted work runs. The final assertTrue fails the test if the condition never holds.
	 */
	private void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 750 && !condition.call(); i++) {
			Thread.sleep(20);
			phone.idle();
		}
		assertTrue(condition.call());
	}
}
