/*
 * Serializes one FacebookMessageLocale as a langpack document holding a single locale element:
 * self names, then their names, then the patterns in list order. Because only this locale is
 * written, reading the file back with any language returns it.
 */
package com.lanbenex.android.facebooksms.locale;

import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;

import java.io.IOException;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a locale in the language pack format that {@link XmlParser} reads.
 */
public class XmlWriter {
	private static final String TAG_LANGPACK = "langpack";

	public void writeXml(FacebookMessageLocale locale, Writer writer) throws IOException, XmlPullParserException {
		XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, TAG_LANGPACK);
		serializer.startTag(null, XmlParser.TAG_LOCALE);
		serializer.attribute(null, XmlParser.ATTR_CODE, locale.getLocale());

		writeNames(serializer, XmlParser.TAG_SELFNAME, locale.getSelfNames());
		writeNames(serializer, XmlParser.TAG_THEIRNAME, locale.getTheirNames());

		for (FacebookMessagePattern pattern : locale.getPatterns()) {
			serializer.startTag(null, XmlParser.TAG_PATTERN);
			// The group is written as the enum name and newtopic as "true" or "false", the forms
			// XmlParser reads back with valueOf and Boolean.parseBoolean.
			serializer.attribute(null, XmlParser.ATTR_GROUP, pattern.getMessageGroup().name());
			serializer.attribute(null, XmlParser.ATTR_NEWTOPIC, Boolean.toString(pattern.isNewTopic()));
			// The serializer escapes characters such as < and & in the regex text, so nextText
			// returns the text unchanged when the file is read back.
			serializer.text(pattern.getPattern());
			serializer.endTag(null, XmlParser.TAG_PATTERN);
		}

		serializer.endTag(null, XmlParser.TAG_LOCALE);
		serializer.endTag(null, TAG_LANGPACK);
		serializer.endDocument();
		// Pushes the output to the writer, which stays open for the caller to close.
		writer.flush();
	}

	private void writeNames(XmlSerializer serializer, String tag, Iterable<CharSequence> names) throws IOException {
		for (CharSequence name : names) {
			serializer.startTag(null, tag);
			serializer.text(name.toString());
			serializer.endTag(null, tag);
		}
	}
}
