/*
 * List preference whose choices are the known language packs, rebuilt in each constructor. The
 * HTTP provider's entries come first and the locally saved XML packs are appended, each shown by
 * name and stored by id.
 */
package com.lanbenex.android.langpack.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.lanbenex.android.langpack.providers.HttpLanguagePackProvider;
import com.lanbenex.android.langpack.providers.LanguagePackProvider;
import com.lanbenex.android.langpack.providers.XmlLanguagePackProvider;
import com.lanbenex.android.langpack.providers.utils.LanguagePackProviderEntryUtils;

import java.util.List;

public class LanguagePackPreference extends ListPreference {

	public LanguagePackPreference(Context context) {
		super(context);
		refreshEntries();
	}

	public LanguagePackPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshEntries();
	}

	public void refreshEntries() {

		HttpLanguagePackProvider httpProvider = new HttpLanguagePackProvider(getContext());
		// The HTTP provider returns a fresh ArrayList, so the XML entries can be appended to it
		// directly.
		List<LanguagePackProvider.Entry> availableLanguagePacks = httpProvider.getLanguagePackNames();
		
		XmlLanguagePackProvider xmlProvider = new XmlLanguagePackProvider(getContext());
		availableLanguagePacks.addAll(xmlProvider.getLanguagePackNames());
		
		// ListPreference pairs entries with entry values by index, so both arrays come from the
		// same combined list.
		List<String> entries = LanguagePackProviderEntryUtils.getLanguagePackNames(availableLanguagePacks);
		List<String> entryValues = LanguagePackProviderEntryUtils.getLanguagePackIds(availableLanguagePacks);
		setEntries(entries.toArray(new String[entries.size()]));
		setEntryValues(entryValues.toArray(new String[entryValues.size()]));
	}

}
