/*
 * LanguagePackException subtype for failed language pack downloads; it carries a message and the
 * underlying cause.
 */
package com.lanbenex.android.langpack.rest.exception;

import com.lanbenex.android.facebooksms.locale.LanguagePackException;

public class LanguagePackDownloadException extends LanguagePackException {


    public LanguagePackDownloadException(String s, Throwable e) {
        super(s, e);
    }
}
