package com.lanbenex.android.facebooksms;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetailsFactory;
import com.lanbenex.android.facebooksms.message.notifier.ToastErrorMessageNotifier;
import com.lanbenex.android.sms.SMSWriter;
import com.lanbenex.android.smsreceiver.SmsReceiver;

public class FacebookSmsReceiver extends SmsReceiver {

	protected FacebookMessageDetailsFactory messageDetailsFactory = null; //Cached for use in processMessage()
	
	/**
	 * Also builds and caches the factory that processMessage() relies on, so this must run before
	 * each processMessage call.
	 */
	@Override
	protected boolean isEnabled(Context context) {
		boolean enabled = false;
		try {
			this.messageDetailsFactory = new FacebookMessageDetailsFactory(context);
			enabled = messageDetailsFactory.isEnabled();
		} catch (Exception e) {
			//Display error and abort
			new ToastErrorMessageNotifier().notifyError(context, e.getMessage()); //TODO: Retrieve error text from resources
		}
		return enabled;
	}

	@Override
	protected SMSACTION processMessage(Context context, String sender, StringBuilder body) {
		//check whether the Message is Facebook
		//yes: save it to the inbox and hand it over to the Message Service
		//no: return

		FacebookMessageDetails messageDetails = null;
		// Only messages the factory recognises are saved and handed on; if the service cannot be
		// started, messageDetails is cleared so the broadcast goes on as usual.
		if (body.length() > 0) {
			messageDetails = messageDetailsFactory.create(sender, body);
			if (messageDetails != null) {
				// process Facebook message
				Uri newSMSUri = SMSWriter.saveSMSToInbox(context, sender, body, true);
				boolean processed = MessageService.processMessage(context, sender, body, newSMSUri);
				if (!processed) {
					//TODO: Add notification/crash: the delivered message can't be processed (it is saved and probably good but the processing failed)
					Log.e(FacebookSmsReceiver.class.getName(),"Error sending message to the Message Service");
					//Let the broadcast continue
					messageDetails = null;
				}
			}
		}

		// Aborting keeps recognised messages from other SMS receivers, since this class has
		// already written them to the inbox.
		return messageDetails != null ? SMSACTION.ABORTBROADCAST : SMSACTION.OK;
	}
}
