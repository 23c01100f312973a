package com.lanbenex.android.facebooksms.locale;

/**
 * The requested language pack has no file on the phone yet.
 */
@SuppressWarnings("serial")
public class LanguagePackNotInstalledException extends LanguagePackException {

	/**
	 * ListLanguagePacksActivity catches this and downloads the pack instead.
	 */
	public LanguagePackNotInstalledException(String message) {
		super(message);
	}
}
