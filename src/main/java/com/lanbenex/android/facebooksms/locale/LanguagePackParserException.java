package com.lanbenex.android.facebooksms.locale;

/**
 * A language pack could not be read or parsed.
 */
@SuppressWarnings("serial")
public class LanguagePackParserException extends LanguagePackException {

	public LanguagePackParserException(String message) {
		super(message);
	}

	/**
	 * The cause is kept so the root cause's message can be shown.
	 */
	public LanguagePackParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
