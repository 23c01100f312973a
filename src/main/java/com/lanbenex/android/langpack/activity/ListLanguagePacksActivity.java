/*
 * Shows the settings screen and reacts to two preference changes: a new language installs its
 * pack, and a new update interval reschedules the update timer. Each onStart fetches the server's
 * index through the SpiceManager, which runs between onStart and onStop. Once loaded, the index
 * refreshes the language list and lets downloads use the index's spelling of a code. Errors from
 * any step end up in showError as a toast.
 */
package com.lanbenex.android.langpack.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanbenex.android.facebooksms.langpacks.dto.LangPackDetails;
import com.lanbenex.android.facebooksms.langpacks.dto.LangPacksIndex;
import com.lanbenex.android.facebooksms.locale.LanguagePackNotInstalledException;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetailsFactory;
import com.lanbenex.android.langpack.LocaleManager;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.editor.EditLanguagePackSession;
import com.lanbenex.android.langpack.preference.LanguagePackPreference;
import com.lanbenex.android.langpack.providers.HttpLanguagePackProvider;
import com.lanbenex.android.langpack.providers.LanguagePackProviderFactory;
import com.lanbenex.android.langpack.rest.RequestFactory;
import com.lanbenex.android.langpack.rest.RestService;
import com.lanbenex.android.langpack.rest.exception.ApplicationUpdateRequiredException;
import com.lanbenex.android.langpack.scheduler.TimerHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * All settings, with the list of language packs refreshed from the server's index. Choosing a
 * pack installs it, downloading it first when it is not on the phone yet.
 */
public class ListLanguagePacksActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int MENU_EDIT_LANGUAGE_PACK = 1;

	/**
	 * Requests can only be executed between start in onStart and shouldStop in onStop.
	 */
	private SpiceManager spiceManager = new SpiceManager(RestService.class);

	/**
	 * Null until the index request succeeds; until then getIndexLangCode falls back to the raw
	 * value.
	 */
	private LangPacksIndex langPacksIndex;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onStart() {
		super.onStart();
		spiceManager.start(this);
		try {
			// Any failure, whether reported by the listener or thrown while building or sending
			// the request, goes to showError.
			spiceManager.execute(new RequestFactory(this).createLangPackIndexRequest(), new RequestListener<LangPacksIndex>() {
				@Override
				public void onRequestFailure(SpiceException e) {
					showError(e);
				}

				@Override
				public void onRequestSuccess(LangPacksIndex index) {
					langPacksIndex = index;
					// Asks the language preference to refresh its entries now that the index is
					// set.
					getLanguagePreference().refreshEntries();
				}
			});
		} catch (Exception e) {
			showError(e);
		}
	}

	@Override
	protected void onStop() {
		spiceManager.shouldStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the activity is resumed, so a language changed
		// elsewhere during a pause starts no install from here.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (FacebookMessageDetailsFactory.PREF_LANGUAGE.equals(key)) {
			// The string default is used only when the key has no value.
			installLanguagePack(prefs.getString(key, getString(R.string.language_Value_default)));
		} else if (TimerHandler.PREF_UPDATE_INTERVAL.equals(key)) {
			TimerHandler.scheduleTimer(this);
		}
	}

	/**
	 * The value is "scheme:id" for a provider's pack, or the language code of a server pack.
	 */
	private void installLanguagePack(String value) {
		try {
			// For "x:42" the scheme is "x" and the provider gets "42"; a value with no colon is
			// treated as a server language code.
			int schemeEnd = value.indexOf(':');
			if (schemeEnd != -1) {
				LanguagePackProviderFactory.createByScheme(this, value.substring(0, schemeEnd))
						.installLanguagePack(value.substring(schemeEnd + 1));
			} else {
				try {
					// The installed file is tried first; only a pack not yet on the phone is
					// downloaded.
					new HttpLanguagePackProvider(this).installLanguagePack(value);
				} catch (LanguagePackNotInstalledException e) {
					downloadLanguagePack(value);
				}
			}
		} catch (Exception e) {
			showError(e);
		}
	}

	private void downloadLanguagePack(String langPackId) throws Exception {
		RequestFactory requestFactory = new RequestFactory(this);
		requestFactory.setSelectedLangCode(getIndexLangCode(langPackId));
		// The request is built with 0 as the current version and with the code spelled as it is in
		// the index.
		requestFactory.setCurrentLangPackVersion(0);
		spiceManager.execute(requestFactory.createUpdateLangPackRequest(), new RequestListener<LangPackDetails>() {
			@Override
			public void onRequestFailure(SpiceException e) {
				showError(e);
			}

			@Override
			public void onRequestSuccess(LangPackDetails langPack) {
				// Only a notice is shown here; the preference is not touched again.
				Toast.makeText(ListLanguagePacksActivity.this, R.string.text_langpack_installed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The preference keeps the code upper-cased; the downloaded file is named as the index spells it.
	 */
	private String getIndexLangCode(String langPackId) {
		if (langPacksIndex != null) {
			for (LangPackDetails langPack : langPacksIndex.getLangPacks()) {
				if (langPack.getLangCode().equalsIgnoreCase(langPackId)) {
					return langPack.getLangCode();
				}
			}
		}
		// When the index is not loaded or lists no such code, the value is used as it stands.
		return langPackId;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_EDIT_LANGUAGE_PACK, Menu.NONE, R.string.menu_edit_language_pack);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_EDIT_LANGUAGE_PACK) {
			return super.onOptionsItemSelected(item);
		}
		try {
			// With no selected entry, the installed language code is passed as the name instead.
			CharSequence name = getLanguagePreference().getEntry();
			EditLanguagePackSession.getInstance().editLanguagePack(
					name != null ? name.toString() : LocaleManager.getInstance().getInstalledLangCode(this),
					LocaleManager.getInstance().getLocale(this));
			startActivity(new Intent(this, ViewMessagesActivity.class));
		} catch (Exception e) {
			showError(e);
		}
		// The item counts as handled even when opening the editor failed.
		return true;
	}

	@SuppressWarnings("deprecation")
	private LanguagePackPreference getLanguagePreference() {
		return (LanguagePackPreference) findPreference(FacebookMessageDetailsFactory.PREF_LANGUAGE);
	}

	private void showError(Exception e) {
		// An ApplicationUpdateRequiredException anywhere in the cause chain shows the
		// update-required text; anything else shows the root cause's message.
		String message = ExceptionUtils.indexOfThrowable(e, ApplicationUpdateRequiredException.class) != -1
				? getString(R.string.text_app_update_required) : ExceptionUtils.getRootCauseMessage(e);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
