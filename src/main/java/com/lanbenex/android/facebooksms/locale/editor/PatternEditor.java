/*
 * Holds one pattern under edit: the sample message, a character span for each named group, the
 * message type, the new-topic flag and the receiver's pronoun type. LanguagePackEditor fills it
 * from a matching pattern and later reads it back to validate the spans and build a new pattern.
 */
package com.lanbenex.android.facebooksms.locale.editor;

import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.MessageGroup;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.NamedGroups;

public class PatternEditor {
	/**
	 * One array slot per named group, indexed by the group's ordinal.
	 */
	private static final int MESSAGE_FIELDS_COUNT = NamedGroups.values().length;
	
	private FacebookMessagePattern.MessageGroup messageType; 
	private boolean isNewTopic = false;

	public static enum PronounType {THEIRS, OURS}
	
	private String originalMessage;
	private PronounType receiverPronounType;

	/**
	 * Start is inclusive and end exclusive, as with Matcher start/end and subSequence; the default
	 * 0..0 means nothing selected.
	 */
	private int[] startSel = new int[MESSAGE_FIELDS_COUNT];
	private int[] endSel = new int[MESSAGE_FIELDS_COUNT];
	
	
	public PatternEditor(){
	}

	public PronounType getPronounType() {
		return receiverPronounType;
	}

	public void setPronounType(PronounType receiverPronounType) {
		this.receiverPronounType = receiverPronounType;
	}
	
	public MessageGroup getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageGroup messageType) {
		this.messageType = messageType;
	}


	public boolean isNewTopic() {
		return isNewTopic;
	}

	public void setNewTopic(boolean isNewTopic) {
		this.isNewTopic = isNewTopic;
	}


	public String getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}

	public int getSelectionStart(NamedGroups currentField) {
		return this.startSel[currentField.ordinal()];
	}
	
	public int getSelectionEnd(NamedGroups currentField) {
		return this.endSel[currentField.ordinal()];
	}
	
	public CharSequence getSelectionText(NamedGroups currentField) {
		int start = startSel[currentField.ordinal()];
		int end = endSel[currentField.ordinal()];
		// An empty span returns "" without reading originalMessage.
		return start != end ? this.originalMessage.subSequence(start, end) : "";
	}

	public void setSelection(NamedGroups currentField, int selectionStart, int selectionEnd) {
		this.startSel[currentField.ordinal()] = selectionStart;
		this.endSel[currentField.ordinal()] = selectionEnd;
	}
	
	/**
	 * The receiver may only be omitted for new topics; validation in LanguagePackEditor relies on
	 * this.
	 */
	public boolean isReceiverRequired(){
		return !this.isNewTopic;
	}

}
