package com.lanbenex.android.facebooksms.message;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A class to represent Facebook meesage matchers
 */
public class FacebookMessagePattern {

	/**
	 * Ordinals index PatternEditor's selection arrays; reordering or adding values changes that
	 * layout.
	 */
	public enum NamedGroups {
		SENDER,
		RECEIVER,
		MESSAGE;
	}
	
	public enum MessageGroup {
		/**
		 * {FRIEND} added a new photo
		 */
		PHOTO("photo"),
		
		/**
		 * {FRIEND} shared a link: "Lorem ipsum..."
		 */
		LINK("link"),
		
		/**
		 * "{FRIEND}: Lorem ipsum..."
		 * [{FRIEND} sent you an image]
		 * [{FRIEND} sent a link: "..."]
		 */
		MESSAGE("message"),		
		
		/**
		 * {FRIEND} updated their status:
		 * [{FRIEND} changed their cover photo]
		 */
		STATUS("status"),
		
		/**
		 * {FRIEND} posted on your wall:
		 * "Lorem Ipsum"
		 */
		WALLPOST("post");
		
		private String text;
		
		MessageGroup(String text){
			this.text = text;
		}
		
		/**
		 * Returns the text shown in subjects, e.g. WALLPOST gives "post".
		 */
		public String toString(){
			return text;
		}
	}
	

	protected MessageGroup messageGroup;
	protected Pattern pattern;
	protected boolean newTopic;
	
	public FacebookMessagePattern(Pattern pattern, MessageGroup messageGroup, boolean isNewTopic){
		this.messageGroup = messageGroup;
		this.pattern = pattern;
		this.newTopic = isNewTopic;
	}

	public MessageGroup getMessageGroup() {
		return messageGroup;
	}

	public boolean isNewTopic() {
		return newTopic;
	}

	public Matcher matcher(String message) {
		return pattern.matcher(message);
	}
	
	public String getPattern(){
		return pattern.toString();
	}
	

	/**
	 * Compares Pattern objects, not regex text; LanguagePackEditor compares getPattern strings to
	 * find the same regex.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof FacebookMessagePattern))
			return false;
		FacebookMessagePattern rhs = (FacebookMessagePattern) obj;
		return new EqualsBuilder().append(this.newTopic, rhs.newTopic)
				.append(this.pattern, rhs.pattern)
				.append(this.messageGroup, rhs.messageGroup).isEquals();
	}
	
	public String toString(){
		return new ToStringBuilder(this).append("pattern", this.pattern).append("messageGroup", this.messageGroup).append("newTopic", this.newTopic).build();
	}
}
