/*
 * Runs an import on a Runnable thread and shows its progress as a status-bar notification. run
 * opens a batch on the processor, shows an ongoing notification and hands the processor to the
 * subclass's processMessages. When processMessages returns normally, the notification is
 * cancelled. If anything is thrown, the same notification ID is reused for an error notice
 * instead. The import notification and the error notice share one ID, so each replaces the other.
 */
package com.lanbenex.android.facebooksms.message.importer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.message.notifier.ToastErrorMessageNotifier;

public abstract class MessageImporterBase extends ToastErrorMessageNotifier implements Runnable {
    public static final int NOTIFICATION_ID = 1;
    private final Context appContext;
    private final BatchMessageProcessor messageProcessor;
    private NotificationManager mNotificationManager;
    /**
     * Non-null only while the import notification is showing. showNotification uses it to avoid
     * posting twice, and hideNotification clears it.
     */
    private Notification notification = null;

    public MessageImporterBase(Context appContext, BatchMessageProcessor messageProcessor) {
        this.appContext = appContext;
        this.messageProcessor = messageProcessor;
    }

    protected Context getApplicationContext() {
        return appContext;
    }

    /**
     * Idempotent while a notification is up: the first call looks up the manager and posts an
     * ongoing entry under NOTIFICATION_ID, and later calls return that same object. The manager
     * field is set only here, and hideNotification and showErrorMessage both depend on it.
     */
    public Notification showNotification() {
        if (notification == null) {
            mNotificationManager = ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE));
            notification = new NotificationCompat.Builder(appContext)
                    .setSmallIcon(R.drawable.ic_stat_facebooksms)
                    .setContentTitle("Importing messages")
                    .setContentIntent(PendingIntent.getActivity(appContext, 0, new Intent(), 0))
                    .setOngoing(true)
                    .build();
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        return notification;
    }

    /**
     * endBatch and onImportFinished run after both success and a caught exception. They are not in
     * a finally block, so an error thrown from the error-reporting path would skip them.
     */
    public void run() {
        messageProcessor.startBatch();
        try {
            showNotification();
            onImportStarted(this.notification, NOTIFICATION_ID);
            processMessages(messageProcessor);
            // Reached only when processMessages returns normally, so a failed import leaves the ID
            // in use for the error notice.
            hideNotification();
        } catch (Exception e) {
            // The notice text is the exception class name, plus ": " and the message when there is
            // one. For example, "java.lang.RuntimeException: Import aborted at message,
            // sender=..." or just "java.lang.NullPointerException".
            showErrorMessage(e.getClass().getName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        }
        messageProcessor.endBatch();
        onImportFinished();
    }

    /**
     * Subclasses feed every message to the given processor here. A thrown exception ends the
     * import and is shown as the error notice.
     */
    protected abstract void processMessages(MessageProcessor messageProcessor);

    /**
     * A hook that runs after the progress notification is posted, receiving that notification and
     * its ID.
     */
    protected void onImportStarted(Notification startNotification, int notificationId) {
    }

    protected void onImportFinished() {
    }

    /**
     * Cancels the ongoing entry and clears the cached notification, so a later showNotification
     * posts a fresh one.
     */
    private void hideNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
        notification = null;
    }


    /**
     * Posting under NOTIFICATION_ID replaces the ongoing import entry. Auto-cancel lets the user
     * dismiss it with a tap.
     */
    private void showErrorMessage(String message) {
        notification = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.ic_stat_facebooksms)
                .setContentTitle("SMS Import Error!")
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(appContext, 0, new Intent(), 0))
                .build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
