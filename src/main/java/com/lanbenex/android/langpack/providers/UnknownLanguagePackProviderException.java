/*
 * Raised by LanguagePackProviderFactory when a scheme has no provider.
 */
package com.lanbenex.android.langpack.providers;

@SuppressWarnings("serial")
public class UnknownLanguagePackProviderException extends Exception {

	public UnknownLanguagePackProviderException(String message) {
		super(message);
	}
}
