/*
 * Process-wide singleton that holds the language pack being edited: its name, its locale and a
 * LanguagePackEditor built on that locale, so separate screens can share one editing session.
 */
package com.lanbenex.android.langpack.editor;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.locale.editor.LanguagePackEditor;

public class EditLanguagePackSession {

	private static final EditLanguagePackSession INSTANCE = new EditLanguagePackSession(); 

	private String name;

	private FacebookMessageLocale locale;
	
	private LanguagePackEditor languagePackEditor;

	private EditLanguagePackSession() {
		// use getInstance()
	}

	public static EditLanguagePackSession getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts a new session and replaces all three fields. Until the first call, every getter
	 * returns null.
	 */
	public void editLanguagePack(String name, FacebookMessageLocale locale) {
		this.name = name;
		this.locale = locale;
		this.languagePackEditor = new LanguagePackEditor(locale);
	}

	public LanguagePackEditor getLanguagePackEditor() {
		return languagePackEditor;
	}

	public String getName() {
		return name;
	}

	public FacebookMessageLocale getLocale() {
		return locale;
	}

}
