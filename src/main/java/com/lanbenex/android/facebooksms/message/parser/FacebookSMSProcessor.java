package com.lanbenex.android.facebooksms.message.parser;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;
import com.google.code.regexp.Matcher;

public class FacebookSMSProcessor 
{
	public static final String FACEBOOK_SENDER = "Facebook";
	
	// Inclusive ranges of sender numbers that are treated as Facebook
	protected static final int[][] FACEBOOK_SMS_NUMBER_RANGES =
		new int[][]
		{
			{32665100,32665199},
			{22660000,22660099}
		};
	
	/**
	 * Checks if the given sender number is a number
	 * that Facebook uses for SMS.
	 * @param senderNumber The sender number to check.
	 * @return True if Facebook was indeed the sender, otherwise false.
	 */
	public static boolean isFacebookNumber(String senderNumber)
	{
		boolean result = false;
		try
		{
			// Integer.parseInt rejects a leading '+', so an international form such as "+32665150"
			// falls to the catch and is not recognised here.
			int senderNumberNumeric = Integer.parseInt(senderNumber);
			for (int[] range : FACEBOOK_SMS_NUMBER_RANGES)
				if ((senderNumberNumeric >= range[0]) && 
					(senderNumberNumeric <= range[1]))
				{
					result = true;
					break;
				}
		}
		catch (NumberFormatException ex) { } // ignore NFE - return false
		
		return result;
	}
	
	/**
	 * Treats the sender as Facebook when its number lies in [minNumber, maxNumber] inclusive; a
	 * leading '+' is accepted, anything else non-numeric returns null.
	 */
	public static FacebookMessageDetails getFacebookMessageDetails
	(String sender, long minNumber, long maxNumber, String message)
	{
		FacebookMessageDetails result = null;
		try
		{
			// A null sender throws NullPointerException from startsWith, which is not caught here.
			long senderNumeric = parseSenderNumber(sender);
			
			boolean isFacebookSender = 
				(senderNumeric >= minNumber) && (senderNumeric <= maxNumber);
			
			if (isFacebookSender)			
				result = new FacebookMessageDetails(FACEBOOK_SENDER, message);
		}
		catch (NumberFormatException ex) { } // ignore NFE - return null
		
		return result;
	}
	
	/**
	 * Processes an SMS message that may have come from Facebook, 
	 * and if so, will return the parsed result.
	 * @param locale Facebook Message locale for parsing.
	 * @param message The message text to process.
	 * @return A FacebookMessageDetails object on success,
	 * otherwise null.
	 */
	public static FacebookMessageDetails getFacebookMessageDetails
	(FacebookMessageLocale locale, String message)
	{
		FacebookMessageDetails result = null;
		// Patterns are tried in the locale's order and the first full match wins, so a more
		// general pattern listed earlier hides later ones.
		for (FacebookMessagePattern pattern : locale.getPatterns())
		{
			Matcher m = pattern.matcher(message);
			if (m.matches())
			{
				String sender = m.group(FacebookMessagePattern.NamedGroups.SENDER.name());
				String messageText = m.group(FacebookMessagePattern.NamedGroups.MESSAGE.name());
				
				String receiver = null;
				// Patterns without a receiver group make group() throw, leaving receiver null
				// rather than failing the match.
				try { receiver = m.group(FacebookMessagePattern.NamedGroups.RECEIVER.name()); } 
				catch (IndexOutOfBoundsException ex) { /* Pattern has no receiver group */ }
				
				result = new FacebookMessageDetails(locale, sender, receiver, messageText, pattern.getMessageGroup(), pattern.isNewTopic());
				break;
			}
		}
		return result;
	}
	
	private static long parseSenderNumber(String sender) 
	{
		long result;
		// Only one leading '+' is stripped; "+" alone or "++1" still raises NumberFormatException
		// to the caller.
		if (sender.startsWith("+"))
		{ result = Long.parseLong(sender.substring(1)); }
		else
		{ result = Long.parseLong(sender); }
		return result;
	}
}
