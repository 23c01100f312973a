package com.lanbenex.android.facebooksms.locale;

import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules of one language: its message patterns, tried in order, and the upper-cased receiver
 * names that mean the user (self names) or the sender (their names).
 */
public class FacebookMessageLocale {
	private String locale;
	/**
	 * The order matters because patterns are tried in sequence. These collections are returned
	 * live, and XmlParser fills them directly.
	 */
	private List<FacebookMessagePattern> patterns = new ArrayList<FacebookMessagePattern>();
	/**
	 * LinkedHashSet drops duplicate names but keeps read order, so XmlWriter writes them back in
	 * the same sequence. Callers add names upper-cased.
	 */
	private Set<CharSequence> selfNames = new LinkedHashSet<CharSequence>();
	private Set<CharSequence> theirNames = new LinkedHashSet<CharSequence>();

	public FacebookMessageLocale(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return locale;
	}

	public List<FacebookMessagePattern> getPatterns() {
		return patterns;
	}

	public Set<CharSequence> getSelfNames() {
		return selfNames;
	}

	public Set<CharSequence> getTheirNames() {
		return theirNames;
	}
}
