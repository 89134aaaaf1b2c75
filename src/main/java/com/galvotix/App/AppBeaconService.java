/*
 * Runs beacon scanning as a started service: each start command reuses or creates one AppBeacons
 * instance and asks it to initialise, and destruction stops its beacon manager. Binding returns no
 * binder, and START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package com.galvotix.App;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Background service to scan beacons
 */

public class AppBeaconService extends Service {
    private static final String TAG = "AppBeaconService";
    private AppBeacons beacons;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Starting app beacon service");
        if (beacons == null) {
            beacons = new AppBeacons(this);
        }
        beacons.initBeaconManager();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "App beacon service destroyed");
        if (beacons != null) {
            beacons.stopBeaconManager();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
