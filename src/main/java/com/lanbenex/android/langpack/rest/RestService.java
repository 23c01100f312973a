/*
 * Runs the RoboSpice requests with no cache and no default notification.
 */
package com.lanbenex.android.langpack.rest;

import android.app.Notification;

import com.octo.android.robospice.UncachedSpiceService;

public class RestService extends UncachedSpiceService {

	@Override
	public Notification createDefaultNotification() {
		return null;
	}
}
