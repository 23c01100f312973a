package com.lanbenex.android.facebooksms;

import com.lanbenex.android.utils.ResourceExtractorListener;

/**
 * Adds a callback for when default notification sound preferences are stored.
 */
public interface AppResourceExtractorListener extends ResourceExtractorListener {
	public void onPreferencesUpdated();
}
