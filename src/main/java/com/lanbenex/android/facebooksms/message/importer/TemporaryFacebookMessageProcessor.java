/*
 * Processes messages just like FacebookMessageProcessor, but stores them through the database's
 * temporary-message call instead.
 */
package com.lanbenex.android.facebooksms.message.importer;

import android.content.Context;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.MessageContext;
import com.lanbenex.android.facebooksms.persistence.MessagesDatabase;

public class TemporaryFacebookMessageProcessor extends FacebookMessageProcessor {
    public TemporaryFacebookMessageProcessor(Context context, MessagesDatabase db) throws Exception {
        super(context, db);
    }

    /**
     * Ignores whether details have a message group: every parsed message takes the same temporary
     * path.
     */
    @Override
    protected MessageContext persistMessage(CharSequence senderNumber, CharSequence message, long messageTime, FacebookMessageDetails messageDetails) {
        return getDatabase().addTemporaryMessage(senderNumber, message, messageTime, messageDetails);
    }
}
