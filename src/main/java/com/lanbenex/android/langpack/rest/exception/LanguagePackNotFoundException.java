/*
 * LanguagePackException subtype for a language pack that cannot be found; its constructor takes
 * the selected language code.
 */
package com.lanbenex.android.langpack.rest.exception;

import com.lanbenex.android.facebooksms.locale.LanguagePackException;

public class LanguagePackNotFoundException extends LanguagePackException {

    public LanguagePackNotFoundException(String selectedLangCode) {

    }
}
