/*
 * Opens the shared MessagesDatabase at startup and tracks the installed version code in default
 * preferences. onCreate reads the version first, since both the welcome-dialog check and the
 * update check compare against it. When the stored version differs, migration runs once: min/max
 * SMS number preferences are rewritten from int to long, preference defaults are applied and the
 * language-pack update is rescheduled. Callers read isWelcomeDialogRequired and call
 * setWelcomeDialogHasBeenShown to record it.
 */
package com.lanbenex.android.facebooksms;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetailsFactory;
import com.lanbenex.android.facebooksms.message.importer.FacebookMessageProcessor;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;
import com.lanbenex.android.langpack.scheduler.TimerHandler;

public class FacebookSMSApplication extends Application {

	private static final String PREF_INSTALLED_APP_VERSION = "APP_VERSION";
	private static final String PREF_LAST_WELCOME_DIALOG_SHOWN_VERSION = "WELCOME_DIALOG";
	private static final String TAG = FacebookSMSApplication.class.getName();

	private MessagesDatabase db = null;
	private SharedPreferences prefs;
	
	private int appVersion;
	private boolean isWelcomeDialogRequired;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Opened once here and handed out by getDatabase; it is null before onCreate.
		db = new MessagesDatabase(getApplicationContext());
		db.open();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		appVersion = getAppVersion();
		
		this.isWelcomeDialogRequired = checkIfWelcomeDialogRequired();

		boolean isAppUpdate = checkForApplicationUpdated();
		if (isAppUpdate) {
			processApplicationUpdated();
		}
	}

	private void processApplicationUpdated() {
		convertMinMaxPreferenceToLong();
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		//Important: rescheduler
		if (TimerHandler.getPreferredUpdateInterval(this) != 0) {
			TimerHandler.executeLangPackUpdateAndScheduleNextUpdate(this);
		}
	}

	private boolean checkForApplicationUpdated() {
		boolean isAppUpdate = false;
		int previousVersion = prefs.getInt(PREF_INSTALLED_APP_VERSION, 0);
		// Any difference counts, including first install (nothing stored reads as 0) and a
		// downgrade. Example: stored 0, installed 12, so the update is processed and 12 is stored
		// at once, so the migration does not repeat.
		if (appVersion != previousVersion) {
			isAppUpdate = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PREF_INSTALLED_APP_VERSION, appVersion);
			editor.commit();
		}
		return isAppUpdate;
	}

	public boolean isWelcomeDialogRequired() {
		return this.isWelcomeDialogRequired;
	}

	public void setWelcomeDialogHasBeenShown() {
		// Persists only on the first call after startup; later calls change nothing.
		if (this.isWelcomeDialogRequired) {
			this.isWelcomeDialogRequired = false;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PREF_LAST_WELCOME_DIALOG_SHOWN_VERSION, appVersion);
			editor.commit();
		}
	}

	private boolean checkIfWelcomeDialogRequired() {
		boolean isWelcomeDialogRequired = false;
		int lastShownDialogAppVersion = prefs.getInt(
				PREF_LAST_WELCOME_DIALOG_SHOWN_VERSION, 0);
		
		// Example: never shown reads as 0 and installed is 12, so the dialog is required; once 12
		// is recorded it is not required again until a higher version code is installed.
		if (lastShownDialogAppVersion < appVersion) {
			isWelcomeDialogRequired = true;
		}
		
		return isWelcomeDialogRequired;
	}

	private int getAppVersion() {
		int version = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return version;
	}

	public FacebookMessageProcessor getMessageProcessor() throws Exception {
		return new FacebookMessageProcessor(getApplicationContext(), db);
	}

	public MessagesDatabase getDatabase() {
		return db;
	}
	
	private void convertMinMaxPreferenceToLong() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		convertPreferenceFromIntToLong(prefs, FacebookMessageDetailsFactory.PREF_SMSNUMBER_MIN);
		convertPreferenceFromIntToLong(prefs, FacebookMessageDetailsFactory.PREF_SMSNUMBER_MAX);
	}
	
	private void convertPreferenceFromIntToLong(SharedPreferences prefs,String prefKey) {
		try {
			// Integer.MIN_VALUE stands for an absent key, and getInt throws ClassCastException
			// when the value is already a long. Example: a stored int 5 becomes a long 5 under the
			// same key, so later getLong reads succeed.
			int number = prefs.getInt(prefKey, Integer.MIN_VALUE);
			if (number != Integer.MIN_VALUE) {
				//Convert number from INT to LONG
				prefs.edit().putLong(prefKey, number).commit();
			}
		} catch (ClassCastException e) {
			//persisted value is a long. NO NEED TO WRITE IT BACK
		}
	}
}
