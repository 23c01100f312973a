/*
 * Fetches language pack data over HTTP from a base URL, checking it against the app and pack
 * versions fixed at construction. downloadIndex parses the index, rejects it if it needs a newer
 * app, and hands it to the provider to be stored. downloadLanguagePack streams a newer pack into a
 * given file. Both call openConnection, which accepts only a 200 response, and both wrap its
 * HttpException in a LanguagePackDownloadException.
 */
package com.lanbenex.android.langpack.rest;

import android.content.Context;

import com.lanbenex.android.facebooksms.langpacks.dto.LangPackDetails;
import com.lanbenex.android.facebooksms.langpacks.dto.LangPacksIndex;
import com.lanbenex.android.facebooksms.langpacks.parser.json.LangPackIndexParser;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.providers.HttpLanguagePackProvider;
import com.lanbenex.android.langpack.rest.exception.ApplicationUpdateRequiredException;
import com.lanbenex.android.langpack.rest.exception.LanguagePackDownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the language pack index from a base URL and, when a language pack is newer than the
 * installed one, downloads it into the given file.
 */
public class LanguagePackDownloader {

    /**
     * Preference keys shared with other classes; RequestFactory reads the installed version and
     * update URL keys.
     */
    public static final String PREF_INSTALLED_LANGPACK_NAME = "PREF_INSTALLED_LANGPACK_NAME";
    public static final String PREF_INSTALLED_LANGPACK_VERSION = "PREF_INSTALLED_LANGPACK_VERSION";
    public static final String PREF_INSTALLED_LANGPACK_UPDATED_DATE = "PREF_INSTALLED_LANGPACK_UPDATED_DATE";
    public static final String PREF_LANGPACK_UPDATE_URL = "LANGPACK_UPDATE_URL";

    private static final String TAG = LanguagePackDownloader.class.getSimpleName();

    private URL baseUrl;
    private int currentAppVersion;
    private int currentLangPackVersion;

    public LanguagePackDownloader(final String baseUrl, final int currentAppVersion, final int currentLangPackVersion) throws MalformedURLException {
        // Parsing here makes a malformed base URL fail at construction instead of at the first
        // download.
        this.baseUrl = new URL(baseUrl);
        this.currentAppVersion = currentAppVersion;
        this.currentLangPackVersion = currentLangPackVersion;
    }

    public LangPacksIndex downloadIndex(final Context context) throws ApplicationUpdateRequiredException, IOException,
            LanguagePackDownloadException {
        // Plain string concatenation: no separator is added between the base URL and the filename
        // resource.
        final String url = baseUrl + context.getString(R.string.langpack_index_filename);
        InputStream inputStream = null;
        LangPacksIndex index;
        try {
            inputStream = openConnection(url);
            LangPackIndexParser indexParser = new LangPackIndexParser();
            index = indexParser.readIndex(new InputStreamReader(inputStream));
            // The app version check comes before storing, so an index that needs a newer app is
            // never written to preferences.
            if (index.getMinAppVersion() > getCurrentAppVersion()) {
                throw new ApplicationUpdateRequiredException();
            }
            storeLanguagePacksInPreferences(context, index);
        } catch (HttpException e) {
            throw new LanguagePackDownloadException("Error download langpack index from " + url, e);
        } finally {
            if (inputStream != null) {
                // Close failures are swallowed so they cannot hide the parsed index or an earlier
                // exception.
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return index;
    }

    public File downloadLanguagePack(final File downloadFile, final LangPackDetails latestLangPack) throws ApplicationUpdateRequiredException, IOException,
            LanguagePackDownloadException {
        File updatedLanguagePack = null;
        // Returns null with no network call when the pack is not newer than the installed one;
        // equal versions count as not newer.
        if (latestLangPack.getVersion() > getCurrentLangPackVersion()) {
            if (latestLangPack.getMinAppVersion() > getCurrentAppVersion()) {
                throw new ApplicationUpdateRequiredException();
            }
            final String url = baseUrl + latestLangPack.getPath();

            InputStream inputStream = null;
            try {
                inputStream = openConnection(url);
                // The file is opened only after a 200 response, so an HTTP error leaves the
                // download file untouched.
                FileOutputStream fileOut = new FileOutputStream(downloadFile);
                try {
                    IOUtils.copy(inputStream, fileOut);
                } finally {
                    fileOut.close();
                }
            } catch (HttpException e) {
                throw new LanguagePackDownloadException("Error download Language Pack from " + url, e);
            } finally {
                if (inputStream != null) {
                    // Unlike in downloadIndex, a failure while closing here propagates as an
                    // IOException.
                    inputStream.close();
                }
            }

            updatedLanguagePack = downloadFile;
        }
        return updatedLanguagePack;
    }

    /**
     * Creates a new client for each call. Any status other than 200, such as 304 or 404, becomes
     * an HttpException, and the caller owns and must close the returned stream.
     */
    private InputStream openConnection(final String uri) throws IOException, HttpException {

        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(uri);
        HttpResponse response = client.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new HttpException("Invalid status " + statusCode);
        }
        return response.getEntity().getContent();
    }

    public int getCurrentAppVersion() {
        return currentAppVersion;
    }

    public int getCurrentLangPackVersion() {
        return currentLangPackVersion;
    }

    private void storeLanguagePacksInPreferences(final Context context, final LangPacksIndex index) {
        new HttpLanguagePackProvider(context).updateLanguagePacks(index);
    }
}
