/*
 * Immutable holder for a message thread ID and a message ID, both fixed at construction.
 */
package com.lanbenex.android.facebooksms.message;

public class MessageContext{
	private final long messageThreadId, messageId;

	public MessageContext(long messageThreadId, long messageId) {
		super();
		this.messageThreadId = messageThreadId;
		this.messageId = messageId;
	}

	public long getMessageThreadId() {
		return messageThreadId;
	}

	public long getMessageId() {
		return messageId;
	}
	
	
}
