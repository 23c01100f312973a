/*
 * Attaches a sent SMS to the stored conversation it answers, marking it as written by this user.
 * The thread is looked up by the original number and the message time.
 */
package com.lanbenex.android.facebooksms.message.importer;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.notifier.MessageNotifier;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

public class SentFacebookMessageProcessor implements MessageProcessor{

    private final MessagesDatabase db;

    public SentFacebookMessageProcessor(MessagesDatabase db) {
        this.db = db;
    }

    public MessagesDatabase getDatabase() {
        return db;
    }

    @Override
    public boolean processMessage(CharSequence senderNumber, CharSequence message, long messageTime, MessageNotifier listener) {
        boolean success = false;
        // A lookup result of -1 means no matching thread. Nothing is stored then, and the result
        // is false.
        long messageThreadId = db.getMessageThreadIdByOrigNumberAndTime(senderNumber, messageTime);
        if (messageThreadId != -1) {
            // MY_CONVERSATION_ID marks the message as the user's own side of the thread.
            db.addMessageToThread(messageThreadId, FacebookMessageDetails.MY_CONVERSATION_ID, message.toString(), messageTime);
            success = true;
        }
        return success;
    }

}
