/*
 * Keeps user-saved language packs as XML files in an xmllangpacks folder under the app's files
 * directory. Each file is named by URL-encoding the pack name, and that file name is the pack's id
 * while its decoded form is the display name. storeLanguagePack writes a locale and notifies
 * LocaleManager, and getLanguagePack parses one back. installLanguagePack makes one the active
 * locale and records it in preferences, and remove deletes it through LocaleManager.
 */
package com.lanbenex.android.langpack.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.locale.LanguagePackParserException;
import com.lanbenex.android.facebooksms.locale.LocaleLoader;
import com.lanbenex.android.facebooksms.locale.XmlWriter;
import com.lanbenex.android.langpack.LocaleManager;
import com.lanbenex.android.langpack.rest.LanguagePackDownloader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class XmlLanguagePackProvider implements LanguagePackProvider {

	private static final String TAG = XmlLanguagePackProvider.class.getSimpleName();

	static final String SCHEME = "xmllangpacks";
	private static final String XMLLANGPACKDIRECTORY = "xmllangpacks";

	private Context context;

	private File dir;

	public XmlLanguagePackProvider(Context context) {
		this.context = context;
		this.dir = new File(context.getFilesDir(), XMLLANGPACKDIRECTORY);
		
		// The folder is created here if it is missing, before any listing or storing.
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
	}

	@Override
	public List<Entry> getLanguagePackNames() {
		String[] names = dir.list();
		List<Entry> entries = new ArrayList<Entry>();
		try {
			for (String name : names) {
				File file = new File(dir, name);
				// Decoding reverses storeLanguagePack's encoding, so a file named My+Pack is
				// listed as My Pack.
				final String langPackName = URLDecoder.decode(file.getName(), "UTF-8");
				entries.add(new Entry(SCHEME, file.getName(), langPackName));
			}
			return entries;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void installLanguagePack(String id) throws LanguagePackParserException, IOException {
		File file = new File(dir, id);
		final String langPackName = URLDecoder.decode(file.getName(), "UTF-8");
		// Saved packs are recorded with version 0, and preferences change only after
		// setLocaleToUri returns.
		LocaleManager.getInstance().setLocaleToUri(context, file.toURI().toString());

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();

	    editor.putString(LanguagePackDownloader.PREF_INSTALLED_LANGPACK_NAME, langPackName);
		editor.putInt(LanguagePackDownloader.PREF_INSTALLED_LANGPACK_VERSION, 0);

		String updatedDate = DateFormat.getDateFormat(context).format(Calendar.getInstance().getTime());
		editor.putString(LanguagePackDownloader.PREF_INSTALLED_LANGPACK_UPDATED_DATE, updatedDate);
		editor.commit();
	}

	public String storeLanguagePack(FacebookMessageLocale locale, String name) throws IOException, XmlPullParserException {
		// Encoding turns characters such as a slash or a space into %2F or +, so each name maps to
		// one flat file name. Saving the same name again overwrites that file.
		String encoded = URLEncoder.encode(name, "UTF-8");
		File file = new File(dir, encoded);
		Writer outputStream = new FileWriter(file);
		try {
			XmlWriter xmlWriter = new XmlWriter();
			xmlWriter.writeXml(locale, outputStream);
		} finally {
			// A failed final flush reaches the caller, as the saved pack is then incomplete.
			outputStream.close();
		}
		// LocaleManager is told only after the file has been fully written and closed. The
		// returned encoded name is the id that the other methods take.
		LocaleManager.getInstance().onLocaleModified(context, locale, file.toURI().toASCIIString());
		return encoded;
	}

	public FacebookMessageLocale getLanguagePack(String id) throws XmlPullParserException, IOException {
		File file = new File(dir, id);
		return LocaleLoader.getLocale(new FileReader(file), null);
	}

	public boolean remove(String id) {
		try {
			File file = new File(dir, id);
			// An IllegalArgumentException from LocaleManager gives false. Other exceptions still
			// propagate to the caller.
			LocaleManager.getInstance().deleteLanguagePack(context, file);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

}
