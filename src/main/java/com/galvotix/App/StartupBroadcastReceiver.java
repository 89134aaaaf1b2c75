/*
 * On API 23 and lower, switches AppBeaconService on and off in a cycle driven by alarms aimed back
 * at this receiver. A plain broadcast starts the service and schedules a stop 21 seconds later.
 * The stop broadcast stops the service and schedules the next start after App.BEACONPOLLINTERVAL.
 * While App.RUNNING is true the service is left alone and only the next check is scheduled. Above
 * API 23 the receiver returns before setting any alarm, so the cycle ends.
 */
package com.galvotix.App;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class StartupBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "StartupBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive called in my startup broadcast receiver");
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
            Log.d(TAG, "API version > 23, using jobs instead");
            return;
        }
        // Targets this receiver, so the alarm re-enters onReceive, and the stopService extra
        // decides what that next call does.
        Intent pushIntent = new Intent(context, StartupBroadcastReceiver.class);
        long millis = App.BEACONPOLLINTERVAL;
        if (App.RUNNING) {
            Log.d(TAG, "App running, ignoring intent");
        } else {
            if (intent != null && intent.getBooleanExtra("stopService", false)) {
                Log.d(TAG, "Stopping service");
                intent = new Intent(context.getApplicationContext(), AppBeaconService.class);
                context.getApplicationContext().stopService(intent);
            } else {
                Log.d(TAG, "Starting service");
                intent = new Intent(context.getApplicationContext(), AppBeaconService.class);
                context.getApplicationContext().startService(intent);
                pushIntent.putExtra("stopService", true);
                millis = 21000;
            }
        }
        Log.d(TAG, "Setting alarm");
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, pushIntent, App.PENDING_INTENT_FLAG);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, alarmIntent);
    }
}
