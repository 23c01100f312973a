/*
 * Copies the bundled notification sound to shared storage and, once the media scanner has indexed
 * it, stores notification sound preferences pointing at it. start forwards every ResourceExtractor
 * callback to the caller's listener. It adds onPreferencesUpdated, which fires after the
 * preference write that is posted to the main thread. isDefaultPreferencesRequired lets callers
 * decide whether this setup is still needed.
 */
package com.lanbenex.android.facebooksms;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lanbenex.android.facebooksms.message.notifier.NewMessageNotifier;
import com.lanbenex.android.utils.ResourceExtractor;
import com.lanbenex.android.utils.ResourceExtractorListener;

public class AppResourceExtractor {
	
	/**
	 * Resolved once when the class loads, from the external storage root.
	 */
	protected static final String NOTIFICATIONS_PATH = Environment.getExternalStorageDirectory().getPath() + "/media/audio/notifications/";
	protected static final String NOTIFICATION_FILENAME = "facebooksms.mp3";
	protected static final String NOTIFICATIONS_FILE = NOTIFICATIONS_PATH + NOTIFICATION_FILENAME;

	private static AppResourceExtractor instance = new AppResourceExtractor();

	private AppResourceExtractor() {}

	public static AppResourceExtractor getInstance() {
		return instance;
	}

	/**
	 * True when either the personal or the other-notifications URI is unset; the status URI is not
	 * checked.
	 */
	public static boolean isDefaultPreferencesRequired(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return (prefs.getString(NewMessageNotifier.PREF_PERSONALNOTIFICATIONSURI, null) == null || prefs
				.getString(NewMessageNotifier.PREF_OTHERNOTIFICATIONSURI, null) == null);
	}

	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whatever thread delivers
	 * the scan callback.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	    }
	}; 
	
	public void start(final Context context, final AppResourceExtractorListener listener) {
		final ResourceExtractor resExtractor = new ResourceExtractor(context, new ResourceExtractorListener() {
			
			@Override
			public void setStatusMessage(String message) {
				listener.setStatusMessage(message);
			}
			
			@Override
			public void onMediaScanCompleted(String path, final Uri uri) {
				
				mHandler.post(new Runnable() {
				    @Override
				    public void run() {
						// Personal messages get the system default sound; other and status
						// notifications get the content URI the scanner assigned to the copied
						// file.
						String defaultURI = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
						SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						prefEditor.putString(NewMessageNotifier.PREF_PERSONALNOTIFICATIONSURI, defaultURI);
						prefEditor.putString(NewMessageNotifier.PREF_OTHERNOTIFICATIONSURI, uri.toString());
						
			            //set as initial notification uri for errors
						prefEditor.putString(NewMessageNotifier.PREF_STATUSNOTIFICATIONSURI, uri.toString());
						
						// commit writes synchronously, so the values are stored before
						// onPreferencesUpdated fires.
						prefEditor.commit();
						
						listener.onPreferencesUpdated();
				    }
				});
			    // Called without waiting for the posted write, so the preferences may not be
			    // stored yet when the listener sees the scan result.
			    listener.onMediaScanCompleted(path, uri);
			}
			
			@Override
			public void onResourceCopied(String fullOutputFileName) {
				listener.onResourceCopied(fullOutputFileName);
			}
			
			@Override
			public void onCompleted(boolean success) {
				listener.onCompleted(success);
			}
		});
		
		resExtractor.copyFile(R.raw.sound, NOTIFICATIONS_PATH, NOTIFICATIONS_FILE, true);
	}
}
