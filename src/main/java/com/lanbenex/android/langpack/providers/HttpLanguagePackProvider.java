/*
 * Manages downloadable language packs: an index of available packs kept in the default shared
 * preferences, and pack files in the app's files directory named lang-, code, number, .xml.
 * updateLanguagePacks writes the index and getLanguagePackNames reads it back, falling back to the
 * resource arrays. createLanguagePackFile makes a new file for a code, and
 * installAndReplacePreviousFile installs a given file and deletes the other files for its code.
 * installLanguagePack reinstalls the single local file for an id. Installing a file points
 * LocaleManager at it and records name, version and date in preferences.
 */
package com.lanbenex.android.langpack.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.lanbenex.android.facebooksms.langpacks.dto.LangPackDetails;
import com.lanbenex.android.facebooksms.langpacks.dto.LangPacksIndex;
import com.lanbenex.android.facebooksms.locale.LanguagePackException;
import com.lanbenex.android.facebooksms.locale.LanguagePackNotInstalledException;
import com.lanbenex.android.facebooksms.locale.LanguagePackParserException;
import com.lanbenex.android.langpack.LocaleManager;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.rest.LanguagePackDownloader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class HttpLanguagePackProvider implements LanguagePackProvider {
	
	private static final int START_NUMBER = 1;

	private static final String TAG = HttpLanguagePackProvider.class.getSimpleName();

	private Context context;

	private File dir;

    /**
     * The index is a count under LANGPACK_ENTRIES plus, for i from 1 to that count, a name under
     * LANGPACK_ENTRY_i and the upper-cased code, used as id, under LANGPACK_VALUE_i.
     */
    private static final String PREF_LANGPACK_ENTRIES_SIZE = "LANGPACK_ENTRIES";
    private static final String PREF_LANGPACK_ENTRY_NAME_BASE = "LANGPACK_ENTRY_";
    private static final String PREF_LANGPACK_ENTRY_VALUE_BASE = "LANGPACK_VALUE_";

	private static final String LANGPACKFILE_STARTSWITH = "lang-";
	private static final String LANGPACKFILE_ENDSWITH = ".xml";
	// The number that createTempFile puts between the code and the ending
	private static final String LANGPACKFILE_NUMBER = "-?\\d*";

	public HttpLanguagePackProvider(Context context) {
		this.context = context;
		this.dir = context.getFilesDir();
	}
	

	@Override
	public List<Entry> getLanguagePackNames() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	    // A count of 0 means either no index has been stored yet or the stored index has no packs,
	    // and both cases fall back to the resource arrays.
	    int entriesCount = prefs.getInt(PREF_LANGPACK_ENTRIES_SIZE, 0);

	    List<Entry> langPackEntries = new ArrayList<Entry>();
	    if (entriesCount == 0) {
			String[] entryNames = context.getResources().getStringArray(R.array.language_labels_default);
			String[] entryValues = context.getResources().getStringArray(R.array.language_Values_default);
			for (String name : entryNames) {
				// The list size equals the current label's position, so labels and values pair by
				// index. The values array must therefore be at least as long as the labels array.
				langPackEntries.add(new Entry("", entryValues[langPackEntries.size()], name));
			}
	    } else {
		    for (int ptr = START_NUMBER ; ptr <= entriesCount; ++ptr) {
		    	langPackEntries.add(new Entry("", 
		        		prefs.getString(PREF_LANGPACK_ENTRY_VALUE_BASE + ptr, ""), 
		        		prefs.getString(PREF_LANGPACK_ENTRY_NAME_BASE + ptr, "")));
		    }
	    }

	    return langPackEntries;
	}
	
	public void updateLanguagePacks(LangPacksIndex indexResult) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    
	    //clear out values from previous index
	    int entriesCount = prefs.getInt(PREF_LANGPACK_ENTRIES_SIZE, 0);
	    // Removing every old key first leaves nothing stale: an old count of 5 and a new count of
	    // 3 removes keys 1 to 5, then writes 1 to 3.
	    for (int ptr = START_NUMBER ; ptr <= entriesCount; ++ptr) {
	    	editor.remove(PREF_LANGPACK_ENTRY_NAME_BASE + ptr);
	    	editor.remove(PREF_LANGPACK_ENTRY_VALUE_BASE + ptr);
	    }
	    
	    //store new values
	    entriesCount = indexResult.getLangPacks().size();
	    editor.putInt(PREF_LANGPACK_ENTRIES_SIZE, entriesCount);
	    
	    int ptr = START_NUMBER;
	    for (LangPackDetails langpack : indexResult.getLangPacks()) {	    	
	    	editor.putString(PREF_LANGPACK_ENTRY_NAME_BASE + ptr, langpack.getName());
	    	// Locale.ENGLISH keeps the upper-cased ids the same whatever the device locale is.
	    	editor.putString(PREF_LANGPACK_ENTRY_VALUE_BASE + ptr, langpack.getLangCode().toUpperCase(Locale.ENGLISH));
	    	++ptr;
	    }

	    editor.commit();
	}

	@Override
	public void installLanguagePack(final String languagePackId) throws LanguagePackException, IOException {
		// Only the temporary file's number may follow the code, so the files of a longer code such
		// as "EN-GB" do not match "EN".
		final String filenameStartsWith = (LANGPACKFILE_STARTSWITH + languagePackId).toUpperCase(Locale.ENGLISH);
		final File[] langCodeFiles = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// The code part is matched case-insensitively, but endsWith still needs a
				// lower-case .xml. For id en, lang-EN123.xml is accepted and lang-EN123.XML is
				// not.
				return filename.toUpperCase(Locale.ENGLISH).matches(Pattern.quote(filenameStartsWith) + LANGPACKFILE_NUMBER + "\\.XML")
						&& filename.endsWith(LANGPACKFILE_ENDSWITH);
			}
		});

		// With no file, the default pack's id restores the defaults and wraps any IOException. Any
		// other id raises LanguagePackNotInstalledException.
		if (langCodeFiles.length == 0) {
			if (!context.getString(R.string.language_Value_default).equals(languagePackId)) {
				throw new LanguagePackNotInstalledException("Language pack file not found locally");
			} else {
				try {
					LocaleManager.getInstance().resetToDefaults(context);
				} catch (IOException e) {
					throw new LanguagePackParserException("Error loading default language pack", e);
				}
				return;
			}

		}
		// Two matching files, such as lang-EN1.xml and lang-EN2.xml, are rejected instead of one
		// being picked.
		if (langCodeFiles.length != 1) {
			throw new LanguagePackParserException("Multiple files found, expected only 1");
		}
		
		// The name comes from the index. An id absent from it installs with an empty name, and
		// this path records version 0.
		List<Entry> nameEntries = getLanguagePackNames();
		String name = "";
		for (Entry nameEntry : nameEntries) {
			if (nameEntry.getId().equals(languagePackId)) {
				name = nameEntry.getName();
				break;
			}
		}
		
		installLanguagePackFile(langCodeFiles[0], name, 0);
	}

	/**
	 * Makes a new empty, uniquely named file in the files directory. The code is used as given,
	 * not upper-cased.
	 */
	public File createLanguagePackFile(String selectedLangCode) throws IOException {
		return File.createTempFile(LANGPACKFILE_STARTSWITH + selectedLangCode, LANGPACKFILE_ENDSWITH, context.getFilesDir());
	}

	public void installAndReplacePreviousFile(final File downloadFile,
			LangPackDetails langPackDetails) throws LanguagePackParserException,
			IOException {

		// Installing comes first, so if it throws, the older files for the code are kept.
		installLanguagePackFile(downloadFile, langPackDetails.getName(), langPackDetails.getVersion());
		
		final String filenameStartsWith = LANGPACKFILE_STARTSWITH + langPackDetails.getLangCode();
		File[] filesInDirectory = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// This match is case-sensitive on the code from langPackDetails, and it excludes
				// the downloaded file so that only earlier copies are deleted.
				return filename.matches(Pattern.quote(filenameStartsWith) + LANGPACKFILE_NUMBER + "\\.xml")
						&& filename.endsWith(LANGPACKFILE_ENDSWITH)
						&& !filename.equals(downloadFile.getName());
			}
		});
		
		for (File fileToDelete : filesInDirectory) {
			fileToDelete.delete();
		}
	}

	private void installLanguagePackFile(File langPackFile,
			String langPackName, int langPackVersion) throws LanguagePackParserException,
			IOException {
		// Preferences are written only after setLocaleToUri returns, so a failed install keeps the
		// previously recorded name, version and date.
		String uri = langPackFile.toURI().toASCIIString();
		LocaleManager.getInstance().setLocaleToUri(context, uri);

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();

	    editor.putString(LanguagePackDownloader.PREF_INSTALLED_LANGPACK_NAME, langPackName);
		editor.putInt(LanguagePackDownloader.PREF_INSTALLED_LANGPACK_VERSION, langPackVersion);

		String updatedDate = DateFormat.getDateFormat(context).format(Calendar.getInstance().getTime());
		editor.putString(LanguagePackDownloader.PREF_INSTALLED_LANGPACK_UPDATED_DATE, updatedDate);
		editor.commit();
	}
}
