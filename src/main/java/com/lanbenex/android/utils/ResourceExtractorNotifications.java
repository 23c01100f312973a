/*
 * Shows ResourceExtractor progress as one ongoing status bar notification. Each status message
 * updates it in place under a fixed ID. On success the notification is removed; on failure it is
 * left dismissible.
 */
package com.lanbenex.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ResourceExtractorNotifications implements ResourceExtractorListener {
    protected static final String NOTIFICATION_TITLE = "Copying resources to SD Card";
    protected NotificationManager mNotificationManager = null;
    protected Context context;
    protected Notification notification = null;
    protected PendingIntent contentIntent = null;
    /**
     * The ID is derived from the constant title, so every instance posts to the same notification
     * slot.
     */
    protected int notificationID = NOTIFICATION_TITLE.hashCode();


    public ResourceExtractorNotifications(Context context, int statusBarIconResID) {

        this.context = context;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();


        // An empty intent gives the notification a click target that opens nothing specific.
        Intent notificationIntent = new Intent();
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification = new Notification(statusBarIconResID, NOTIFICATION_TITLE, when);
        notification.setLatestEventInfo(context, NOTIFICATION_TITLE, "", contentIntent);
        // Ongoing means the user cannot swipe it away while copying.
        notification.flags |= (Notification.FLAG_ONGOING_EVENT);

        mNotificationManager.notify(notificationID, notification);

    }

    @Override
    public void setStatusMessage(String statusMessage) {
        // Reuses the same notification object and ID, so the existing entry updates rather than
        // adding new ones.
        notification.setLatestEventInfo(context, NOTIFICATION_TITLE, statusMessage, contentIntent);

        mNotificationManager.notify(notificationID, notification);
    }

    @Override
    public void onMediaScanCompleted(String path, Uri uri) {
        setStatusMessage("Media scanned");
    }

    @Override
    public void onResourceCopied(String fullOutputFileName) {
        setStatusMessage("File copied");
    }

    @Override
    public void onCompleted(boolean success) {
        if (success) {
            mNotificationManager.cancel(notificationID);
        } else {
            // Replacing the flags drops FLAG_ONGOING_EVENT, so the failed entry stays visible
            // until the user taps or clears it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(notificationID, notification);
        }
    }
}
