package com.lanbenex.android.langpack.rest;

import android.content.Context;

import com.lanbenex.android.facebooksms.langpacks.dto.LangPackDetails;
import com.lanbenex.android.facebooksms.langpacks.dto.LangPacksIndex;
import com.lanbenex.android.facebooksms.locale.LanguagePackException;
import com.lanbenex.android.langpack.providers.HttpLanguagePackProvider;
import com.lanbenex.android.langpack.rest.exception.LanguagePackNotFoundException;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class GetUpdatedLangPackRequest extends SpiceRequest<LangPackDetails> {

    private static final String TAG = GetUpdatedLangPackRequest.class.getSimpleName();

    private File downloadFile;
    private String selectedLangCode;
    private Context context;
    private LanguagePackDownloader langPackDownloader;

    /**
     * This request downloads the LangPacksIndex and looks up the LangPack for the selected language code.
     * If its version is newer than the installed one, the new LangPack is downloaded and replaces the old one.
     * Returns the updated LangPackDetails, or null if no update was needed.
     */
    GetUpdatedLangPackRequest(final Context context, final String baseUrl, final File downloadFile, final int currentAppVersion,
            final int currentLangPackVersion, final String selectedLangCode) throws MalformedURLException {
        super(LangPackDetails.class);
        this.downloadFile = downloadFile;
        this.selectedLangCode = selectedLangCode;
        this.context = context;
        langPackDownloader = new LanguagePackDownloader(baseUrl, currentAppVersion, currentLangPackVersion);
    }

    @Override
    public LangPackDetails loadDataFromNetwork() throws IOException, LanguagePackException {
        LangPackDetails updatedLangPack = null;
        try {
            LangPacksIndex index = langPackDownloader.downloadIndex(context);
            LangPackDetails latestLangPack = null;
            for (LangPackDetails languagePack : index.getLangPacks()) {
                // Codes match case-insensitively, and the first matching entry in the index wins.
                if (selectedLangCode.equalsIgnoreCase(languagePack.getLangCode())) {
                    latestLangPack = languagePack;
                    break;
                }
            }

            // A code missing from the index counts as a language pack error, so the request ends
            // without retries.
            if (latestLangPack == null) {
                throw new LanguagePackNotFoundException(selectedLangCode);
            }

            // An equal or older version leaves the installed pack alone and returns null. For
            // example, installed 3 and index 4 downloads, but index 3 does not.
            if (latestLangPack.getVersion() > langPackDownloader.getCurrentLangPackVersion()) {
                // The pack is written to downloadFile first, and only a completed download is
                // installed over the previous file.
                langPackDownloader.downloadLanguagePack(downloadFile, latestLangPack);
                new HttpLanguagePackProvider(context).installAndReplacePreviousFile(downloadFile, latestLangPack);
                updatedLangPack = latestLangPack;
            }
        } catch (LanguagePackException e) {
            // Language pack errors skip retrying, while other IOExceptions still follow the retry
            // policy.
            setRetryPolicy(null);
            throw e;
        } finally {
            // An unused download file would be taken for an installed language pack.
            if (updatedLangPack == null) {
                downloadFile.delete();
            }
        }
        return updatedLangPack;
    }
}
