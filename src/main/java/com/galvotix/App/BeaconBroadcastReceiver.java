/*
 * Receives Bluetooth LE scan results delivered by intent and only logs them; nothing is stored or
 * forwarded.
 */
package com.galvotix.App;

import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

/**
 * Processes a pending scan result intent
 */

public class BeaconBroadcastReceiver extends BroadcastReceiver {
    public BeaconBroadcastReceiver() { }
    private static final String TAG = "DroidGap";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks an intent without a callback type, which then gets no handling beyond the first
        // log line.
        int callbackType = intent.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", -1);
        Log.d(TAG, "Scan result received");
        if (callbackType != -1) {
            Log.d(TAG,"Passive background scan callback type: " + callbackType);
            ArrayList<ScanResult> scanResults =
                    intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    // Per-result lines are logged only on API level S and later; the device name
                    // falls back to none when there is no scan record.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Log.d(TAG, "Scan result: " + scanResult.getAdvertisingSid() + " " +
                                (scanResult.getScanRecord()!= null ? scanResult.getScanRecord().getDeviceName() : "none"));
                    }
                }
            }
        }
    }
}
