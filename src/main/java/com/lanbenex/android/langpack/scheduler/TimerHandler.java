/*
 * Schedules periodic language pack updates with AlarmManager and starts LanguagePackUpdateService
 * when a network is available. The interval comes from a string preference, falling back to a
 * resource default. Each update attempt also switches NetworkStateListener on while offline, so
 * regaining a connection triggers an update and a fresh schedule.
 */
package com.lanbenex.android.langpack.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.lanbenex.android.langpack.R;
import com.lanbenex.android.langpack.updater.LanguagePackUpdateService;

public class TimerHandler extends BroadcastReceiver {

    /**
     * Preference key whose value is stored as a string of minutes; "0" turns scheduling off.
     */
    public final static String PREF_UPDATE_INTERVAL = "LANGPACK_UPDATE_INTERVAL";
    private final static String TAG = TimerHandler.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarm firings only run the update, because the alarm already repeats and needs no
        // rescheduling here.
        executeLangPackUpdate(context);
    }



    /**
     * Entry point for NetworkStateListener: update now, then re-arm the alarm from the current
     * preference.
     */
    public static void executeLangPackUpdateAndScheduleNextUpdate(Context context) {
        executeLangPackUpdate(context);
        scheduleTimer(context);
    }


    public static void scheduleTimer(Context context){

        int updateInterval_mins = getPreferredUpdateInterval(context);

        scheduleTimer(context, updateInterval_mins);

    }

    public static int getPreferredUpdateInterval(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String defaultInterval = context.getResources().getString(R.string.update_interval_default);

        String updateInterval_text = prefs.getString(
                PREF_UPDATE_INTERVAL,
                defaultInterval);


        // Throws NumberFormatException if the stored or default text is not an integer.
        return Integer.parseInt(updateInterval_text);
    }

    public static void scheduleTimer(Context context, int updateInterval_mins) {
        Intent intent = new Intent(context, TimerHandler.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same explicit intent produce a matching PendingIntent, so cancel
        // and setInexactRepeating act on the one existing alarm and replace any earlier schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // An interval of 0 cancels the alarm instead of scheduling it.
        if (updateInterval_mins == 0) {
            am.cancel(pendingIntent);
        } else {
            // minutes to milliseconds
            long updateInterval = (updateInterval_mins * 60 * 1000L);
            // The first firing comes one interval after now, for example 15 minutes gives 900000
            // ms. RTC does not wake a sleeping device, and inexact repeating lets the system batch
            // firings.
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + updateInterval, updateInterval, pendingIntent);
        }
    }


    public static void executeLangPackUpdate(Context context) {
        boolean isConnected = false;


        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, and a null active network means
        // offline.
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();


        if (isConnected) {
            Intent updateLangPackIntent = new Intent(context, LanguagePackUpdateService.class);
            context.startService(updateLangPackIntent);
        }
        // Runs on both paths, so each update attempt sets the listener state from the current
        // connectivity.
        changeNetworkStateListenerState(context, isConnected);
    }

    // listen for network changes only while offline
    private static void changeNetworkStateListenerState(Context context, boolean isConnected) {
        // Connected disables NetworkStateListener; offline enables it. DONT_KILL_APP keeps the
        // running app alive during the change.
        int state = (isConnected) ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

        ComponentName receiver = new ComponentName(context, NetworkStateListener.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);

    }

}
