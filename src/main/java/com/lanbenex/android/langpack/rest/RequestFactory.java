/*
 * Gathers what both language pack requests need once, at construction: the app version code, the
 * selected language code, the installed pack version and the server base URL. These come from the
 * package manager, the locale manager and default shared preferences, and each created request
 * copies them. The setters change the language or version used by requests created afterwards.
 */
package com.lanbenex.android.langpack.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lanbenex.android.langpack.LocaleManager;
import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.providers.HttpLanguagePackProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class RequestFactory {

    private static final String TAG = RequestFactory.class.getName();

    private Context context;
    private int currentAppVersion;
    private String selectedLangCode;
    private int currentLangPackVersion;
    private String baseUrl;

    public RequestFactory(final Context context) {
        this.context = context;
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentAppVersion = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, only a toast is shown and the app version stays 0, so any index
            // or pack with a positive minimum app version will demand an app update.
            Toast.makeText(context, "Unable to get Application version", Toast.LENGTH_LONG).show();
        }
        selectedLangCode = LocaleManager.getInstance().getInstalledLangCode(context);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int defaultLangPackVersion = context.getResources().getInteger(R.integer.langpack_version_default);
        // Falls back to resource defaults when nothing has been stored yet.
        currentLangPackVersion = sharedPrefs.getInt(LanguagePackDownloader.PREF_INSTALLED_LANGPACK_VERSION, defaultLangPackVersion);
        String defaultBaseUrl = context.getResources().getString(R.string.langpack_url_default);
        baseUrl = sharedPrefs.getString(LanguagePackDownloader.PREF_LANGPACK_UPDATE_URL, defaultBaseUrl);
    }

    public GetUpdatedLangPackRequest createUpdateLangPackRequest() throws IOException {
        // The download file is created before the request exists, and the request deletes it again
        // unless an update gets installed.
        File downloadFile = new HttpLanguagePackProvider(context).createLanguagePackFile(selectedLangCode);
        return new GetUpdatedLangPackRequest(context, baseUrl, downloadFile, currentAppVersion, currentLangPackVersion, selectedLangCode);
    }

    public GetLangPackIndexRequest createLangPackIndexRequest() throws MalformedURLException {
        return new GetLangPackIndexRequest(context, baseUrl, currentAppVersion, currentLangPackVersion);
    }

    public void setSelectedLangCode(String selectedLangCode) {
        this.selectedLangCode = selectedLangCode;
    }

    public void setCurrentLangPackVersion(int currentLangPackVersion) {
        this.currentLangPackVersion = currentLangPackVersion;
    }
}
