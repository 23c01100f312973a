package com.lanbenex.android.facebooksms.langpacks.dto;

/**
 * One language pack listed by the server's index; the path is relative to the base URL.
 */
public class LangPackDetails {
	private final String langCode;
	private final String name;
	/**
	 * All fields are immutable. minAppVersion here belongs to this pack and is separate from the
	 * index's own minimum.
	 */
	private final int version;
	private final int minAppVersion;
	private final String path;

	public LangPackDetails(String langCode, String name, int version, int minAppVersion, String path) {
		this.langCode = langCode;
		this.name = name;
		this.version = version;
		this.minAppVersion = minAppVersion;
		this.path = path;
	}

	public String getLangCode() {
		return langCode;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public int getMinAppVersion() {
		return minAppVersion;
	}

	public String getPath() {
		return path;
	}
}
