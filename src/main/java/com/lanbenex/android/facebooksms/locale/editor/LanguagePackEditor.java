/*
 * Builds regex message patterns for a locale from a sample message the user marks up.
 * createPatternEditorForMessage tries the locale's patterns against the sample and, on the first
 * full match, fills a new editor with the matched sender, receiver and message spans, the message
 * type, the new-topic flag and a pronoun type when the receiver is a known self or their name.
 * persistPattern later validates the editor's spans, compiles an anchored pattern from them, puts
 * it into the locale's pattern list and updates the name lists. The weak map ties each editor to
 * the pattern and pronoun it last produced, so saving the same editor again replaces that pattern
 * instead of adding another.
 */
package com.lanbenex.android.facebooksms.locale.editor;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.locale.editor.PatternEditor.PronounType;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern.NamedGroups;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.util.List;
import java.util.WeakHashMap;

public class LanguagePackEditor {
	
	/**
	 * Records what an editor last produced: the pattern, the pronoun type at that time and the
	 * uppercased receiver text added to a name list, so persistPattern can remove that name if the
	 * pronoun type later changes.
	 */
	static class PatternEditorPersistedState{
		FacebookMessagePattern persistedPattern;
		PatternEditor.PronounType persistedPronounType;
		CharSequence previousPronounValue; //name of receiver recognized as pronoun 
		
		public PatternEditorPersistedState(FacebookMessagePattern persistedPattern, PatternEditor.PronounType persistedPronounType, CharSequence previousPronounValue) {
			super();
			this.persistedPattern = persistedPattern;
			this.persistedPronounType = persistedPronounType;
			this.previousPronounValue = previousPronounValue;
		}
	}
	
	private FacebookMessageLocale locale;
	/**
	 * Keys are held weakly, so an entry can be collected once its editor is no longer referenced
	 * elsewhere.
	 */
	private WeakHashMap<PatternEditor, PatternEditorPersistedState> patternEditorPatterns = new WeakHashMap<PatternEditor, PatternEditorPersistedState>(); //for what message pattern was using this pattern editor

	public LanguagePackEditor(FacebookMessageLocale locale) {
		super();
		this.locale = locale;
	}

	/**
	 * The returned editor always carries the message; if no locale pattern matches, its spans stay
	 * 0..0 and no state is stored, so persistPattern will append a new pattern.
	 */
	public PatternEditor createPatternEditorForMessage(String message) {
		PatternEditor patternBuilder = new PatternEditor();

		patternBuilder.setOriginalMessage(message);
		
		FacebookMessagePattern persistedPattern = null;
		CharSequence previousPronounValue = null;
		
		// Only the first pattern in list order that matches the whole message is used, so list
		// order decides which pattern an editor starts from.
		for (FacebookMessagePattern messagePattern: this.locale.getPatterns()){
			Matcher m = messagePattern.matcher(message);
			if (m.matches()){
				patternBuilder.setMessageType(messagePattern.getMessageGroup());
				patternBuilder.setNewTopic(messagePattern.isNewTopic());
				persistedPattern = messagePattern;
				
				patternBuilder.setSelection(NamedGroups.SENDER, m.start(NamedGroups.SENDER.name()), m.end(NamedGroups.SENDER.name()));
				
				//will throw exeception if doesn't exist
				try{
					patternBuilder.setSelection(NamedGroups.RECEIVER, m.start(NamedGroups.RECEIVER.name()), m.end(NamedGroups.RECEIVER.name()));
					
					// Uppercased because the name lists are compared in upper case; persistPattern
					// adds names the same way, e.g. receiver "You" is looked up as "YOU".
					CharSequence receiver = patternBuilder.getSelectionText(NamedGroups.RECEIVER).toString().toUpperCase();
					PatternEditor.PronounType pronounType = null;
					if (this.locale.getSelfNames().contains(receiver)){
						pronounType = PatternEditor.PronounType.OURS;
						previousPronounValue = receiver;
					} else if (this.locale.getTheirNames().contains(receiver)){
						pronounType = PatternEditor.PronounType.THEIRS;
						previousPronounValue = receiver;
					} 
					// Null when the receiver is in neither list, which leaves the editor without a
					// pronoun type.
					patternBuilder.setPronounType(pronounType);
				}catch (IndexOutOfBoundsException e){}
					
				// Runs whether or not the pattern has a RECEIVER group, because the catch above
				// only skips the receiver steps.
				patternBuilder.setSelection(NamedGroups.MESSAGE, m.start(NamedGroups.MESSAGE.name()), m.end(NamedGroups.MESSAGE.name()));
				
				break;
			}
		}
		if (persistedPattern != null)
			this.patternEditorPatterns.put(patternBuilder, new PatternEditorPersistedState(persistedPattern, patternBuilder.getPronounType(), previousPronounValue)); //patternBuilder is weak reference
		return patternBuilder;
	}
	
	/**
	 * Any failure after validation, runtime exceptions included, is rethrown as
	 * PatternEditorValidationException with no named group.
	 */
	public void persistPattern(PatternEditor e) throws PatternEditorValidationException {
		validatePattern(e);
		boolean pronounChanged = true;
		
		try{
			PatternEditorPersistedState storedPatternState = patternEditorPatterns.get(e);
			FacebookMessagePattern newPattern = createPattern(e);
			
			CharSequence newPronounValue = null; //will contain only pronoun receivers
			
			List<FacebookMessagePattern> patternList = this.locale.getPatterns();
			// Stored state counts only while its pattern still matches the editor's message;
			// otherwise the new pattern is appended as a fresh one.
			if (storedPatternState!= null && storedPatternState.persistedPattern.matcher(e.getOriginalMessage()).matches()){
				
				int patternIndex = patternList.indexOf(storedPatternState.persistedPattern);
				
				// With identical regex text, the old entry is removed and the new one takes its
				// index, so type or new-topic changes apply without a duplicate; with different
				// text, the new pattern is inserted ahead of the old one, which stays in the list.
				if (newPattern.getPattern().equals(storedPatternState.persistedPattern.getPattern())) //same pattern is replaced in place to update its inner state
					patternList.remove(patternIndex);
				
				patternList.add(patternIndex, newPattern);
				
				//patterns were matched already stored; new pronoun type selected? -> delete prev value
				pronounChanged = storedPatternState.persistedPronounType != e.getPronounType();
				
				// E.g. stored OURS with "YOU" and the editor now THEIRS: "YOU" leaves the self
				// names, and the block below adds the current receiver to the their names.
				if (pronounChanged){
					if (PronounType.OURS == storedPatternState.persistedPronounType){
						this.locale.getSelfNames().remove(storedPatternState.previousPronounValue);// delete prev row
					} else if (PronounType.THEIRS == storedPatternState.persistedPronounType){
						this.locale.getTheirNames().remove(storedPatternState.previousPronounValue);
					}
				} else {
					// Unchanged pronoun: keep the old name so a later change can still remove it.
					newPronounValue = storedPatternState.previousPronounValue;
				}
			} else {
				patternList.add(newPattern);
				// For a new pattern, any chosen pronoun counts as a change, so its name is added
				// below.
				pronounChanged = e.getPronounType() != null;
				//new pattern provided with custom pronoun? -> store pronoun
			}
			
			if (pronounChanged && e.getPronounType() != null){
				newPronounValue = e.getSelectionText(NamedGroups.RECEIVER).toString().toUpperCase();
				if (PronounType.OURS == e.getPronounType()){
					this.locale.getSelfNames().add(newPronounValue);					
				} else if (PronounType.THEIRS == e.getPronounType()){
					this.locale.getTheirNames().add(newPronounValue);
				}
			}
						
			// Stores the new state so that the next save of this editor finds this pattern and
			// replaces it in place.
			this.patternEditorPatterns.put(e, new PatternEditorPersistedState(newPattern, e.getPronounType(), newPronounValue));
			
		} catch (Throwable ex){
			throw new PatternEditorValidationException(ex); //may catch runtime exceptions
		}
	}

	public FacebookMessageLocale getLocale() {
		return locale;
	}
	
	/**
	 * E.g. "Ann commented on Bob's photo" with sender 0..3 and receiver 17..20 gives "SENDER
	 * commented on RECEIVER's photo".
	 */
	public String createHumanReadablePattern(PatternEditor pb){
		return createMessagePattern(pb, "SENDER", "RECEIVER", "MESSAGE").toString();
	}
	
	private FacebookMessagePattern createPattern(PatternEditor pb){
		// Reluctant groups with ^ and $ anchors, the text between them quoted as literal; DOTALL
		// lets the message group span line breaks.
		StringBuilder sb = createMessagePattern(pb, "\\E(?<SENDER>.*?)\\Q", "\\E(?<RECEIVER>.*?)\\Q", "\\E(?<MESSAGE>.*?)\\Q");

		// E.g. "Ann: hi" with sender 0..3 and message 5..7 becomes ^\Q\E(?<SENDER>.*?)\Q:
		// \E(?<MESSAGE>.*?)\Q\E$.
		sb.insert(0, "^\\Q");
		sb.insert(sb.length(), "\\E$");
		return new FacebookMessagePattern(Pattern.compile(sb.toString(), java.util.regex.Pattern.DOTALL), pb.getMessageType(), pb.isNewTopic());
	}
	
	/**
	 * Replaces MESSAGE, then RECEIVER, then SENDER, so each replacement falls after the spans
	 * still to be replaced and leaves their offsets valid; this needs the spans to appear in the
	 * message in that order. Spans with start equal to end are skipped.
	 */
	private StringBuilder createMessagePattern(PatternEditor pb, String sender, String receiver, String message){
		StringBuilder sb= new StringBuilder(pb.getOriginalMessage());
				
		if (pb.getSelectionStart(NamedGroups.MESSAGE) != pb.getSelectionEnd(NamedGroups.MESSAGE))
			sb.replace(pb.getSelectionStart(NamedGroups.MESSAGE), pb.getSelectionEnd(NamedGroups.MESSAGE), message);
		
		if (pb.getSelectionStart(NamedGroups.RECEIVER) != pb.getSelectionEnd(NamedGroups.RECEIVER))
			sb.replace(pb.getSelectionStart(NamedGroups.RECEIVER), pb.getSelectionEnd(NamedGroups.RECEIVER), receiver);

		if (pb.getSelectionStart(NamedGroups.SENDER) != pb.getSelectionEnd(NamedGroups.SENDER))
			sb.replace(pb.getSelectionStart(NamedGroups.SENDER), pb.getSelectionEnd(NamedGroups.SENDER), sender);
		return sb;
	}
	
	/**
	 * Checks the groups in this order and stops at the first empty one, whose group the exception
	 * names.
	 */
	private void validatePattern(PatternEditor pb) throws PatternEditorValidationException{
		validateNamedGroupInPattern(pb, NamedGroups.SENDER);
		validateNamedGroupInPattern(pb, NamedGroups.RECEIVER);
		validateNamedGroupInPattern(pb, NamedGroups.MESSAGE);
	}
	
	private void validateNamedGroupInPattern(PatternEditor pb, NamedGroups namedGroup) throws PatternEditorValidationException{
		// An empty span includes the 0..0 default of a group that was never selected; only
		// RECEIVER may be empty, and only when the editor is a new topic.
		if (pb.getSelectionStart(namedGroup) == pb.getSelectionEnd(namedGroup)){			
			if (namedGroup != NamedGroups.RECEIVER || pb.isReceiverRequired()) //receiver may be empty for new threads
				throw new PatternEditorValidationException(namedGroup);
		}
	}
}
