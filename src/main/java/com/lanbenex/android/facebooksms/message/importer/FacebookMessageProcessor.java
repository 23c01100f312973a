/*
 * Turns one incoming text message into a parsed message record, stores it and reports the outcome
 * through the given notifier. processMessage asks the details factory to parse the sender and
 * body. A null result is treated as a message to skip. Otherwise the overridable persistMessage
 * stores it, and the notifier gets either the stored context or an error.
 */
package com.lanbenex.android.facebooksms.message.importer;

import android.content.Context;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetailsFactory;
import com.lanbenex.android.facebooksms.message.MessageContext;
import com.lanbenex.android.facebooksms.message.notifier.MessageNotifier;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

public class FacebookMessageProcessor implements MessageProcessor {
    private final Context context;
    private final MessagesDatabase db;
    /**
     * Built once in the constructor and reused for every message, so processMessage relies on it
     * being non-null.
     */
    private FacebookMessageDetailsFactory messageDetailsFactory = null;

    /**
     * Any exception from building the details factory passes straight to the caller, and no
     * processor is created.
     */
    public FacebookMessageProcessor(Context context, MessagesDatabase db) throws Exception {
        messageDetailsFactory = new FacebookMessageDetailsFactory(context);
        this.context = context;
        this.db = db;
    }

    public MessagesDatabase getDatabase() {
        return db;
    }

    @Override
    public boolean processMessage(CharSequence senderNumber, CharSequence message, long messageTime, MessageNotifier listener) {
        boolean success;
        try {
            FacebookMessageDetails messageDetails = messageDetailsFactory.create(senderNumber, message);
            if (messageDetails == null) {
                //Message ignored
                success = true;
            } else {
                MessageContext messageContext = persistMessage(senderNumber, message, messageTime, messageDetails);
                // A null context from persistMessage is the only sign here that the store failed.
                if (messageContext == null) {
                    listener.notifyError(context, "Error storing new message in the database");
                    success = false;
                } else {
                    listener.notifyUser(context, messageDetails, messageContext);
                    success = true;
                }
            }
        } catch (NumberFormatException e) {
            listener.notifyError(context, e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Messages whose details carry a message group go to the full store with their details.
     * Messages without a group are stored only by sender, text and time. Subclasses can override
     * this to change where messages are stored.
     */
    protected MessageContext persistMessage(CharSequence senderNumber, CharSequence message, long messageTime, FacebookMessageDetails messageDetails) {
        return (messageDetails.getMessageGroup() != null) ?
                db.addMessage(senderNumber.toString(), message.toString(), messageDetails, messageTime) :
                db.addSimpleMessage(senderNumber.toString(), message.toString(), messageTime);
    }

}
