/*
 * Shows a status-bar notification for each newly stored message, one per message thread. The sound
 * is chosen from URIs saved in default shared preferences under the PREF_ keys. Errors are shown
 * as short toasts. getPreferenceUri is the shared lookup that falls back to a default URI when a
 * key is unset.
 */
package com.lanbenex.android.facebooksms.message.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lanbenex.android.facebooksms.R;
import com.lanbenex.android.facebooksms.activity.MainActivity;
import com.lanbenex.android.facebooksms.message.FacebookMessageDetails;
import com.lanbenex.android.facebooksms.message.FacebookMessagePattern;
import com.lanbenex.android.facebooksms.message.MessageContext;

public class NewMessageNotifier implements MessageNotifier {
    /**
     * Preference key for a sound URI used only for new status topics. It has no default: when
     * unset, those messages use the other-messages sound.
     */
    public static final String PREF_STATUSNOTIFICATIONSURI = "STATUSNOTIFICATIONSURI";
    public static final String PREF_PERSONALNOTIFICATIONSURI = "PERSONALNOTIFICATIONSURI";
    public static final String PREF_OTHERNOTIFICATIONSURI = "OTHERNOTIFICATIONSURI";

    public void notifyUser(Context context, FacebookMessageDetails messageDetails, MessageContext messageContext) {
        NotificationManager mNotificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The ID is the thread ID plus one, so thread 41 gets ID 42. A later message in the same
        // thread replaces the earlier notification instead of adding another one.
        int notificationID = (int) messageContext.getMessageThreadId() + 1;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // MainActivity receives the thread ID under EXTRA_UID, so a tap opens that thread.
        notificationIntent.putExtra(Intent.EXTRA_UID, messageContext.getMessageThreadId());
        // Using the notification ID as request code keeps one pending intent per thread.
        // FLAG_UPDATE_CURRENT refreshes its extras on each new message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_facebooksms)
                .setContentTitle(messageDetails.getSubject())
                .setContentText(messageDetails.getMessage())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);  //Automatically delete the notification

        //Play notification sound
        if (messageDetails.isPersonal()) {
            // Personal messages use their own preference, falling back to the system default
            // notification sound.
            notificationBuilder.setSound(getPreferenceUri(context, PREF_PERSONALNOTIFICATIONSURI,
                            Settings.System.DEFAULT_NOTIFICATION_URI)
            );
        } else {
            // This sound applies only when the preference is set, the group type is STATUS and the
            // message starts a new topic. Every other message falls through to the other-messages
            // sound.
            String prefStatusUpdateNotificationURI = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_STATUSNOTIFICATIONSURI, null);
            if ((prefStatusUpdateNotificationURI != null)
                    && FacebookMessagePattern.MessageGroup.STATUS.equals(messageDetails.getMessageGroupType())
                    && messageDetails.isNewTopic()) {
                notificationBuilder.setSound(Uri.parse(prefStatusUpdateNotificationURI));
            } else {
                // The fallback is the app's bundled raw sound, addressed by its resource ID in the
                // app's package.
                notificationBuilder.setSound(getPreferenceUri(context, PREF_OTHERNOTIFICATIONSURI,
                        Uri.parse("android.resource://" + context.getPackageName() + "/" + Integer.toString(R.raw.sound))
                ));
            }
        }

        // Big-text style shows the full message and subject when the notification is expanded.
        Notification notification = new NotificationCompat.BigTextStyle(notificationBuilder).bigText(messageDetails.getMessage()).setBigContentTitle(messageDetails.getSubject()).build();

        mNotificationManager.notify(notificationID, notification);
    }

    /**
     * Short toast. ToastErrorMessageNotifier uses a long one.
     */
    public void notifyError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A stored value of null or an absent key gives defaultUri. Otherwise, the stored string is
     * parsed as a URI.
     */
    public static Uri getPreferenceUri(Context context, String key, Uri defaultUri) {
        String prefNotificationURI = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return prefNotificationURI != null ? Uri.parse(prefNotificationURI) : defaultUri;
    }
}
