package com.lanbenex.android.facebooksms.langpacks.dto;

import java.util.List;

/**
 * The server's index of language packs and the app version it requires.
 */
public class LangPacksIndex {
	private final int minAppVersion;
	private final List<LangPackDetails> langPacks;

	public LangPacksIndex(int minAppVersion, List<LangPackDetails> langPacks) {
		this.minAppVersion = minAppVersion;
		// The list is stored as passed, not copied, so later changes by the caller show here.
		this.langPacks = langPacks;
	}

	public int getMinAppVersion() {
		return minAppVersion;
	}

	public List<LangPackDetails> getLangPacks() {
		return langPacks;
	}
}
