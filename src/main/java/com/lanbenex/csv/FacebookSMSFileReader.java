/*
 * Keeps only received messages the Facebook SMS parser recognises for the constructor's locale,
 * passing each with its parsed details to the subclass hook.
 */
package com.lanbenex.csv;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.parser.FacebookSMSProcessor;

public abstract class FacebookSMSFileReader extends SMSFileReader
{
	private FacebookMessageLocale fbLocale;

	public FacebookSMSFileReader( FacebookMessageLocale fbLocale)
	{
		super();
		this.fbLocale = fbLocale;
	}

	@Override
	protected void processReceivedMessage( String timestamp, String sender, String message)
	{
		FacebookMessageDetails details = FacebookSMSProcessor.getFacebookMessageDetails( fbLocale, message);

		// A null result means the text is not a recognised Facebook message, so it is dropped
		// without notice.
		if(null != details)
		{
			processFacebookMessage( timestamp, sender, message, details);
		}
	}
	
	protected abstract void processFacebookMessage( String timestamp, String sender, String message, FacebookMessageDetails details);
}
