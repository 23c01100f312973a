/*
 * Broadcast receiver that runs the language pack update and reschedules the repeating timer
 * through TimerHandler each time it receives a broadcast. TimerHandler enables this component only
 * while the device is offline and disables it once a connection is seen.
 */
package com.lanbenex.android.langpack.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkStateListener extends BroadcastReceiver {

    private final static String TAG = NetworkStateListener.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Starting Network state listener");

        TimerHandler.executeLangPackUpdateAndScheduleNextUpdate(context);

        Log.d(TAG, "Finished Network state listener");
    }

}
