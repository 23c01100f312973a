/*
 * Turns an incoming SMS into FacebookMessageDetails using the default shared preferences. The MODE
 * setting chooses parsing by message text, using the locale loaded once in the constructor, or by
 * sender number within a stored min/max range. The preferences object is fetched on first use and
 * cached.
 */
package com.lanbenex.android.facebooksms.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanbenex.android.facebooksms.locale.FacebookMessageLocale;
import com.lanbenex.android.facebooksms.message.parser.FacebookSMSProcessor;
import com.lanbenex.android.langpack.LocaleManager;

public class FacebookMessageDetailsFactory {
	public static final String PREF_LANGUAGE = "LANGUAGE";
	public static final String PREF_ENABLED = "ENABLED";
	public static final String PREF_MODE = "MODE";
	public static final String PREF_SMSNUMBER_MIN = "SENDERNUMBER_MIN";
	public static final String PREF_SMSNUMBER_MAX = "SENDERNUMBER_MAX";
	public static final String PREF_MODE_DEFAULT = "M";


	protected Context context;
	private SharedPreferences sharedPrefs;
	private FacebookMessageLocale locale;
	
	public FacebookMessageDetailsFactory(Context context) throws Exception{
		this.context = context;
		

		this.locale = LocaleManager.getInstance().getLocale(context);
	}
	
	/**
	 * Enabled unless the setting is stored as false.
	 */
	public boolean isEnabled(){
		return getPreferences().getBoolean(PREF_ENABLED, true);
	}
	

	public FacebookMessageDetails create(CharSequence sender, CharSequence message) throws NumberFormatException {
		SharedPreferences prefs = getPreferences();
		String fbsmsMode = prefs.getString(PREF_MODE, PREF_MODE_DEFAULT);
		FacebookMessageDetails fbMessage = null;
		// Only the first character counts; any other character returns null, and an empty stored
		// value makes charAt(0) throw.
		switch (fbsmsMode.charAt(0)){
			case 'M': //by message
				fbMessage = FacebookSMSProcessor.getFacebookMessageDetails(this.locale, message.toString());
				break;
			case 'N': //by phone number
				// Missing range settings default to 0 for both bounds.
				fbMessage = FacebookSMSProcessor.getFacebookMessageDetails(sender.toString(), 
						prefs.getLong(PREF_SMSNUMBER_MIN, 0), prefs.getLong(PREF_SMSNUMBER_MAX, 0), message.toString());
				break;
		}
		return fbMessage;
	}

	

	protected SharedPreferences getPreferences() {
	
		if (sharedPrefs == null){
			this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		}
		
		return sharedPrefs;
	}


}
