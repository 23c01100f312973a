package com.lanbenex.android.langpack.updater;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lanbenex.android.langpack.rest.RequestFactory;

/**
 * Started by TimerHandler: off the main thread, downloads and installs the installed language
 * pack when the server has a newer version, then stops.
 */
public class LanguagePackUpdateService extends IntentService {
	private static final String TAG = LanguagePackUpdateService.class.getSimpleName();

	public LanguagePackUpdateService() {
		super(LanguagePackUpdateService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Runs the request synchronously on the IntentService worker thread, without a
			// SpiceManager. Failures are only logged, and the service stops after each intent
			// either way.
			new RequestFactory(this).createUpdateLangPackRequest().loadDataFromNetwork();
		} catch (Exception e) {
			Log.e(TAG, "Language pack update failed", e);
		}
	}
}
