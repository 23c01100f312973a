/*
 * Holds one parsed message's sender, receiver, text, message group and new-topic flag, and builds
 * English subject lines and a thread ID from them. Receiver checks uppercase the receiver before
 * looking it up in the locale's self and their name lists. The two-argument constructor leaves
 * receiver and locale null; with no receiver, the subject and ID methods never reach the locale.
 */
package com.lanbenex.android.facebooksms.message;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;

public class FacebookMessageDetails {

	/**
	 * Thread ID that getConversationID returns for personal messages, so all of them share one
	 * thread.
	 */
	public static String MY_CONVERSATION_ID = "\0";
	protected String sender;
	protected String receiver;
	
	protected FacebookMessageLocale locale;
	
	protected FacebookMessagePattern.MessageGroup messageGroup;
	protected String message;
	
	protected boolean newTopic;
	
	public FacebookMessageDetails(String sender, String message){
		this.sender = sender;
		this.message = message;
		
		this.receiver = null;
		this.locale = null;
		this.messageGroup = null;
		this.newTopic = false;
	}
	public FacebookMessageDetails(FacebookMessageLocale locale, String sender, String receiver, String message, FacebookMessagePattern.MessageGroup messageGroup, boolean newTopic){
		this.sender = sender;
		this.receiver = receiver;
		this.message = message;
		
		this.locale = locale;
		this.messageGroup = messageGroup;
		this.newTopic = newTopic;
	}
	

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getMessage() {
		return message;
	}

	public String getMessageGroup() {
		return messageGroup == null ? null : messageGroup.toString();
	}

	public FacebookMessagePattern.MessageGroup getMessageGroupType() {
		return messageGroup;
	}
	
	public boolean isNewTopic() {
		return newTopic;
	}

	/**
	 * True when the uppercased receiver is one of the locale's self names.
	 */
	public boolean isPersonal(){
		return receiver != null && locale.getSelfNames() != null && locale.getSelfNames().contains(receiver.toUpperCase());
	}
	
	/**
	 * True when the receiver is a their name or equals the sender.
	 */
	public boolean isSenderAndReceiverEqual(){
		return receiver != null && (
				this.isReceiverTheirPronoun() ||
				(sender != null &&  sender.equals(receiver))); 
	}
	
	public boolean isReceiverTheirPronoun(){
		return locale.getTheirNames() != null && locale.getTheirNames().contains(receiver.toUpperCase());
	}
	
	/**
	 * E.g. sender "Ann": receiver "Bob" gives "Ann to Bob", a self-name receiver gives "Ann to
	 * you", receiver "Ann" gives "Ann replied", and the same on a new topic gives just "Ann".
	 */
	public String getSubject(){
		return getSender() + (getReceiver() == null || (isNewTopic() && isSenderAndReceiverEqual()) ? "" : (isPersonal() ? " to you" : 
			(isSenderAndReceiverEqual() ? " replied" :
				" to " + getReceiver())));
	}
	

	public String getNewConversationSubject(){
		String subject;

		if (newTopic){
				// STATUS and a missing group get no suffix; e.g. PHOTO gives "Ann to Bob (photo)".
				subject = getSubject() + ((messageGroup == null || messageGroup == FacebookMessagePattern.MessageGroup.STATUS )? "" : " (" + messageGroup.toString() + ")");
		}else{
			String receiverPronoun = "";
			if (receiver != null)
				receiverPronoun = isPersonal() ? "your" : isSenderAndReceiverEqual() ? (sender != null ? sender + "'s" : receiver) : receiver + "'s";
			
			subject = "Comments on " + receiverPronoun + " " +
					(messageGroup == null ? "" : messageGroup.toString()) ;

		}
		return subject;
	}
	

	/**
	 * The argument supplies only the commenter's name; everything else comes from this thread's
	 * details, e.g. receiver "Bob", PHOTO and commenter "Cy" give "Cy commented on Bob's photo".
	 */
	public CharSequence getMessageSubject(FacebookMessageDetails msgDetails){ //assumes original msgDetails are same thread as new message (msgDetails)
		String subject;

		if (newTopic){
			subject = getSubject() + (messageGroup == null ? "" : (" (" + messageGroup.toString() + ")"));
		}else{
			String receiverPronoun = "";
			if (receiver != null)
				receiverPronoun = isPersonal() ? "your" : (isReceiverTheirPronoun() ?  receiver: receiver + "'s");
			
			StringBuilder sb = new StringBuilder();
			sb.append(msgDetails.getSender());
			if (isSenderAndReceiverEqual()){
				sb.append(" replied to");
				if (isReceiverTheirPronoun())
					sb.append(" " + receiver);
			}else{
				sb.append(" commented on " + receiverPronoun);
			}
			sb.append(" " + (messageGroup == null ? "" : messageGroup.toString()));
			subject = sb.toString();
		}
		return subject;
	}	
	
	/**
	 * ID of comment thread (INBOX messages with same id will be in same thread)
	 */
	public String getConversationID(){
		// Personal messages get MY_CONVERSATION_ID, others with a distinct receiver use the
		// receiver, and those with no receiver or a self reply use the sender.
		return receiver != null && !isSenderAndReceiverEqual() ? (isPersonal() ? MY_CONVERSATION_ID : receiver) : sender;
	}
}
