/*
 * Runs an index download as a RoboSpice request. The constructor builds a downloader from the base
 * URL and the installed app and language pack versions, and the network call fetches the index
 * through it; the downloader also stores the listed packs.
 */
package com.lanbenex.android.langpack.rest;

import android.content.Context;

import com.lanbenex.android.facebooksms.langpacks.dto.LangPacksIndex;
import com.lanbenex.android.facebooksms.locale.LanguagePackException;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.IOException;
import java.net.MalformedURLException;

public class GetLangPackIndexRequest extends SpiceRequest<LangPacksIndex> {

    private Context context;
    private LanguagePackDownloader langPackDownloader;

    /**
     * This request gets the LangPacksIndex from a remote server and stores the listed LangPacks.
     * Language pack errors disable retrying.
     */
    GetLangPackIndexRequest(final Context context, final String baseUrl, final int currentAppVersion, final int currentLangPackVersion)
            throws MalformedURLException {
        super(LangPacksIndex.class);
        this.context = context;
        langPackDownloader = new LanguagePackDownloader(baseUrl, currentAppVersion, currentLangPackVersion);
    }

    @Override
    public LangPacksIndex loadDataFromNetwork() throws IOException, LanguagePackException {
        try {
            return langPackDownloader.downloadIndex(context);
        } catch (LanguagePackException e) {
            // Clearing the retry policy makes a language pack error final, so it is rethrown with
            // no further attempts, while a plain IOException keeps the default retries.
            setRetryPolicy(null);
            throw e;
        }
    }

}
