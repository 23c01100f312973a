package com.lanbenex.android.facebooksms.locale;

import com.google.code.regexp.Pattern;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a language pack:
 * &lt;langpack&gt;&lt;locale code="en"&gt; selfname, theirname and pattern elements &lt;/locale&gt;&lt;/langpack&gt;.
 * A pattern carries its message group and whether it starts a new topic as attributes.
 */
public class XmlParser {
	static final String TAG_LOCALE = "locale";
	static final String TAG_SELFNAME = "selfname";
	static final String TAG_THEIRNAME = "theirname";
	static final String TAG_PATTERN = "pattern";
	static final String ATTR_CODE = "code";
	static final String ATTR_GROUP = "group";
	static final String ATTR_NEWTOPIC = "newtopic";

	/**
	 * Returns the locale whose code is the given language, compared ignoring case, or the first
	 * locale of the pack when the language is null or names none of them.
	 */
	public FacebookMessageLocale loadXml(XmlPullParser parser, String language) throws XmlPullParserException, IOException {
		FacebookMessageLocale first = null;
		FacebookMessageLocale current = null;
		FacebookMessageLocale selected = null;

		// Only start tags are acted on, so the langpack root and any unknown elements are skipped.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (TAG_LOCALE.equals(name)) {
				current = new FacebookMessageLocale(parser.getAttributeValue(null, ATTR_CODE));
				if (first == null) {
					first = current;
				}
				// The first matching locale wins, and later locales are still read.
				// equalsIgnoreCase(null) is false, so a null language selects nothing.
				if (selected == null && current.getLocale() != null && current.getLocale().equalsIgnoreCase(language)) {
					selected = current;
				}
			} else if (current == null) {
				// Elements before the first locale tag have no owner and are ignored.
				continue;
			} else if (TAG_SELFNAME.equals(name)) {
				// Names are trimmed and upper-cased in the default locale, so " me " becomes "ME".
				// Names that become equal are kept once.
				current.getSelfNames().add(parser.nextText().trim().toUpperCase());
			} else if (TAG_THEIRNAME.equals(name)) {
				current.getTheirNames().add(parser.nextText().trim().toUpperCase());
			} else if (TAG_PATTERN.equals(name)) {
				// A missing group throws NullPointerException and an unknown one
				// IllegalArgumentException. Neither is an XmlPullParserException.
				FacebookMessagePattern.MessageGroup group = FacebookMessagePattern.MessageGroup.valueOf(parser.getAttributeValue(null, ATTR_GROUP));
				// Anything other than "true" in any case, including a missing attribute, gives
				// false.
				boolean newTopic = Boolean.parseBoolean(parser.getAttributeValue(null, ATTR_NEWTOPIC));
				// The pattern text is used untrimmed. DOTALL lets '.' match line breaks in
				// multi-line messages. Invalid regex syntax throws PatternSyntaxException.
				Pattern pattern = Pattern.compile(parser.nextText(), java.util.regex.Pattern.DOTALL);
				current.getPatterns().add(new FacebookMessagePattern(pattern, group, newTopic));
			}
		}

		// A pack without any locale element is rejected.
		if (first == null) {
			throw new XmlPullParserException("No locale in the language pack");
		}
		return selected != null ? selected : first;
	}
}
