/*
 * Builds a pull parser over the reader and hands it to XmlParser, which returns the locale whose
 * code matches the language, or else the pack's first one.
 */
package com.lanbenex.android.facebooksms.locale;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads a language pack from a reader.
 */
public class LocaleLoader {

	public static FacebookMessageLocale getLocale(Reader reader, String language) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(reader);
		return new XmlParser().loadXml(parser, language);
	}
}
