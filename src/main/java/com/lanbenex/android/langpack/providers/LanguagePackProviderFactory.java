/*
 * Maps a scheme to its provider. Only XmlLanguagePackProvider's scheme is known, and any other
 * value, including empty or null, throws.
 */
package com.lanbenex.android.langpack.providers;

import android.content.Context;

public class LanguagePackProviderFactory {
	public static LanguagePackProvider createByScheme(Context context, String scheme) throws UnknownLanguagePackProviderException {
		if (XmlLanguagePackProvider.SCHEME.equals(scheme))
			return new XmlLanguagePackProvider(context);
		throw new UnknownLanguagePackProviderException("Unknown scheme "+scheme);
	}
}
