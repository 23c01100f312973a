package com.lanbenex.android.facebooksms.locale;

/**
 * Base of the errors raised while loading, installing or downloading a language pack.
 */
@SuppressWarnings("serial")
public class LanguagePackException extends Exception {

	public LanguagePackException() {
		super();
	}

	/**
	 * Catching this type also covers the not-installed and parser errors.
	 */
	public LanguagePackException(String message) {
		super(message);
	}

	public LanguagePackException(String message, Throwable cause) {
		super(message, cause);
	}
}
