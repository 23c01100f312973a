/*
 * Exception type with no members, marking that a language pack operation needs a newer application
 * version.
 */
package com.lanbenex.android.langpack.rest.exception;

import com.lanbenex.android.facebooksms.locale.LanguagePackException;

public class ApplicationUpdateRequiredException extends LanguagePackException {
}
