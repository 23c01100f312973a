package com.lanbenex.android.facebooksms;

import android.content.Context;

import com.lanbenex.android.utils.ResourceExtractorNotifications;

/**
 * Lets one object serve as the listener passed to AppResourceExtractor.start; the constructor only
 * forwards context and icon resource id.
 */
public abstract class AppResourceExtractorNotifications extends
		ResourceExtractorNotifications implements AppResourceExtractorListener {

	public AppResourceExtractorNotifications(Context context, int iconResId) {
		super(context, iconResId);
	}
}
