/*
 * Keeps a single process-wide active language pack and records where it came from in the default
 * shared preferences. The pack is read either from a URI or from a packaged asset XML. getLocale
 * parses lazily through loadLocale, which picks the source from the stored keys. setLocaleToUri
 * and setLocaleToResource parse first and only then rewrite the preferences, so a failed parse
 * leaves the stored pointer as it was. Each setter removes the other source key, and the methods
 * that read or replace the cached pack are synchronized on the singleton.
 */
package com.lanbenex.android.langpack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.locale.LanguagePackParserException;
import com.lanbenex.android.facebooksms.locale.XmlParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages the Locale from storage and load up the language pack into a
 * {@link FacebookMessageLocale}
 */
public class LocaleManager {
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static final LocaleManager INSTANCE = new LocaleManager();

	private static final String TAG = LocaleManager.class.getName();

	/**
	 * Set lazily by initPreferences; each method that reads preferences calls initPreferences
	 * first, because a Context arrives only as an argument.
	 */
	private SharedPreferences sharedPrefs;

	/**
	 * Cached parsed pack; it is null until the first getLocale or setter call, and getLocale
	 * reloads whenever it is null.
	 */
	private FacebookMessageLocale locale;

	private static final String PREF_LOCALE_RESNAME = "CURRENT_LOCALE_RESNAME";

	/**
	 * A setter leaves at most one of the URI and resource-name keys stored; loadLocale prefers the
	 * URI when it is present.
	 */
	private static final String PREF_LOCALE_URI = "CURRENT_LOCALE_URI";

	/**
	 * Holds the language code read from the parsed pack when it was installed, and is passed back
	 * to the parser on later reloads.
	 */
	private static final String PREF_INSTALLED_LANGCODE = "PREF_INSTALLED_LANGPACK";
	
	private static final String DEFAULT_LANGCODE = "en";

	private LocaleManager() {
	}

	public static LocaleManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Gets the active {@link FacebookMessageLocale}
	 */
	public synchronized FacebookMessageLocale getLocale(Context ctx)
			throws LanguagePackParserException {
		// Lazy load: after one success, later calls return the cached object without reading
		// storage, and both failure types reach callers as LanguagePackParserException.
		if (locale == null) {
			try {
				loadLocale(ctx);
			} catch (IOException e) {
				throw new LanguagePackParserException("IO Error", e);
			} catch (XmlPullParserException e) {
				throw new LanguagePackParserException("Xml parsing error", e);
			}
		}

		return locale;
	}

	/**
	 * Sets the active locale to the language pack at the given URI
	 */
	public synchronized FacebookMessageLocale setLocaleToUri(Context ctx,
			String uri) throws LanguagePackParserException, IOException {
		// The language is passed as null because the code is only known after parsing; if this
		// throws, nothing below runs and the preferences keep the previous pack.
		loadLocaleFromUri(uri, null);

		initPreferences(ctx);

		SharedPreferences.Editor prefEditor = sharedPrefs.edit();

		prefEditor.remove(PREF_LOCALE_RESNAME);
		prefEditor.putString(PREF_LOCALE_URI, uri);
		// locale is the pack just parsed, so the stored code comes from the pack itself.
		prefEditor.putString(PREF_INSTALLED_LANGCODE, locale.getLocale());
		prefEditor.commit();

		return locale;
	}

	/**
	 * Resets to the default resource file
	 */
	public synchronized FacebookMessageLocale resetToDefaults(Context ctx)
			throws IOException {

		try {
			// Uses the same default asset name that loadLocale falls back to when no resource name
			// is stored.
			return setLocaleToResource(ctx,
					ctx.getString(R.string.language_file_default));
		} catch (XmlPullParserException e) {
			throw new IOException("Unable to load default language pack");
		}
	}

	/**
	 * Sets the active locale to the named packaged XML resource
	 */
	public synchronized FacebookMessageLocale setLocaleToResource(Context ctx,
			String resourceName) throws IOException, XmlPullParserException {
		loadLocaleFromResource(ctx, null, resourceName);

		initPreferences(ctx);

		SharedPreferences.Editor prefEditor = sharedPrefs.edit();

		prefEditor.remove(PREF_LOCALE_URI);
		prefEditor.putString(PREF_LOCALE_RESNAME, resourceName);
		prefEditor.putString(PREF_INSTALLED_LANGCODE, locale.getLocale());
		prefEditor.commit();

		return locale;
	}

	/**
	 * Notifies that a {@link FacebookMessageLocale} stored at the given URI
	 * has been modified; it replaces the active locale if that URI is the
	 * installed one.
	 */
	public synchronized void onLocaleModified(Context ctx,
			FacebookMessageLocale locale, String uri) {
		initPreferences(ctx);
		String installedUri = sharedPrefs.getString(PREF_LOCALE_URI, null);

		// A pack that is not the installed one leaves the cache untouched; a null installedUri
		// never equals uri.
		if (uri.equals(installedUri)) {
			this.locale = locale;
		}
	}

	/**
	 * Deletes a language pack.
	 */
	public void deleteLanguagePack(Context ctx, File file) {
		// Compared as a string, so it only matches a stored URI written in the same textual form.
		String fileUri = file.toURI().toASCIIString();

		initPreferences(ctx);

		String installedUri = sharedPrefs.getString(PREF_LOCALE_URI, null);

		if (fileUri.equals(installedUri)) {
			throw new IllegalArgumentException(
					"File is currently active and so unable to delete");
		}

		file.delete();
	}

	/**
	 * Returns the installed LanguagePack ID
	 */
	public String getInstalledLangCode(Context ctx) {
		initPreferences(ctx);
		return sharedPrefs.getString(PREF_INSTALLED_LANGCODE, DEFAULT_LANGCODE);
	}

	private void loadLocale(Context ctx) throws LanguagePackParserException,
			IOException, XmlPullParserException {
		initPreferences(ctx);

		// Cleared first so that if parsing fails the cache stays null and the next getLocale tries
		// again.
		locale = null;

		String localeUri = sharedPrefs.getString(PREF_LOCALE_URI, null);

		// Falls back to English when no language code has been stored
		String language = sharedPrefs.getString(PREF_INSTALLED_LANGCODE,
				DEFAULT_LANGCODE);

		if (localeUri != null) {
			loadLocaleFromUri(localeUri, language);
		} else {
			// Load from the application resource

			String defaultLanguageFile = ctx
					.getString(R.string.language_file_default);
			// When neither a URI nor a resource name has been stored, the default asset is loaded.
			String name = sharedPrefs.getString(PREF_LOCALE_RESNAME,
					defaultLanguageFile);

			loadLocaleFromResource(ctx, language, name);
		}
	}

	private void initPreferences(Context ctx) {
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		}
	}

	/**
	 * Reads a compiled XML resource by id; the overload below opens an XML asset by name through
	 * the AssetManager.
	 */
	private void loadLocaleFromResource(Context ctx, String language, int resId)
			throws XmlPullParserException, IOException {
		XmlResourceParser parser = ctx.getResources().getXml(resId);

		try {
			locale = parseLocale(parser, language);
		} finally {
			// Closed in finally so the parser is released even when parsing throws.
			parser.close();
		}
	}

	private void loadLocaleFromResource(Context ctx, String language,
			String name) throws IOException, XmlPullParserException {
		XmlResourceParser parser = ctx.getResources().getAssets()
				.openXmlResourceParser(name);

		try {
			locale = parseLocale(parser, language);
		} finally {
			parser.close();
		}
	}

	private void loadLocaleFromUri(String localeUri, String language)
			throws LanguagePackParserException, IOException {
		URI uri = URI.create(localeUri);

		InputStream localeStream = uri.toURL().openStream();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = factory.newPullParser();

			// A null encoding lets the parser detect the encoding from the stream.
			parser.setInput(localeStream, null);

			locale = parseLocale(parser, language);
		} catch (XmlPullParserException e) {
			throw new LanguagePackParserException("Error parsing Xml file from "
					+ localeUri, e);
		} finally {
			// A failure to close is swallowed so it cannot replace the parse result or an
			// exception already thrown.
			try {
				localeStream.close();
			} catch (IOException e) {
			}
		}
	}

	private FacebookMessageLocale parseLocale(XmlPullParser parser,
			String language) throws XmlPullParserException, IOException {
		// A new XmlParser is made per load; language may be null on a first install.
		return new XmlParser().loadXml(parser, language);
	}
}
