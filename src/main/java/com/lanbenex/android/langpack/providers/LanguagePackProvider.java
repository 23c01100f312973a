/*
 * Common contract for language pack sources: list the packs as entries, then install one by the id
 * taken from an entry.
 */
package com.lanbenex.android.langpack.providers;

import com.lanbenex.android.facebooksms.locale.LanguagePackException;

import java.io.IOException;
import java.util.List;

public interface LanguagePackProvider {

	/**
	 * The scheme names the providing source: empty for the HTTP provider, xmllangpacks for saved
	 * XML packs. toString returns the name for display.
	 */
	public static class Entry {
		private String scheme;
		private String id;
		private String name;

		public Entry(String scheme, String id, String name) {
			this.id = id;
			this.name = name;
			this.scheme = scheme;
		}

		public String getScheme() {
			return scheme;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	public List<Entry> getLanguagePackNames();

	public void installLanguagePack(String languagePackId) 
			throws LanguagePackException, IOException;

}
