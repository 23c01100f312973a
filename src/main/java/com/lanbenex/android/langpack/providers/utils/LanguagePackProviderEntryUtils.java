/*
 * Turns a list of provider entries into matching lists of ids and names through Guava's lazy
 * transformed views, so each string is computed when it is read.
 */
package com.lanbenex.android.langpack.providers.utils;

import com.lanbenex.android.langpack.providers.LanguagePackProvider;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

public class LanguagePackProviderEntryUtils {

    public static List<String> getLanguagePackIds(List<LanguagePackProvider.Entry> entries) {
        return Lists.transform(entries, new Function<LanguagePackProvider.Entry, String>() {

            @Override
            public String apply(LanguagePackProvider.Entry input) {
                String scheme = input.getScheme();
                // An empty scheme gives the bare id, and any other scheme is joined with a colon:
                // scheme "http" and id "fr" give "http:fr". A null scheme throws a
                // NullPointerException.
                return (scheme.equals("") ? "" : scheme + ":") + input.getId();
            }
        });
    }

    public static List<String> getLanguagePackNames(List<LanguagePackProvider.Entry> entries) {
        return Lists.transform(entries, new Function<LanguagePackProvider.Entry, String>() {
            @Override
            public String apply(LanguagePackProvider.Entry input) {
                return input.getName();
            }
        });
    }
}
