/*
 * Signals a failed pattern save: it either names the group whose span is empty or wraps another
 * failure, and in the wrapping case getNamedGroup returns null.
 */
package com.lanbenex.android.facebooksms.locale.editor;

import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.NamedGroups;

public class PatternEditorValidationException extends Exception{
	private NamedGroups namedGroup; //group failed to validation

	public NamedGroups getNamedGroup() {
		return namedGroup;
	}

	public PatternEditorValidationException(NamedGroups namedGroup) {
		super(namedGroup.toString());
		this.namedGroup = namedGroup;
	}
	
	public PatternEditorValidationException(Throwable e) {
		super(e);
	}
}
