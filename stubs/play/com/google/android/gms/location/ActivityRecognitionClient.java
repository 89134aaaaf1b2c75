// Stand-in for Google Play services' activity recognition client: it keeps the pending intent that
// the app registers, so that whoever plays the device can deliver an ActivityRecognitionResult to it.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
    private static PendingIntent registered;

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        registered = callbackIntent;
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent.equals(registered)) {
            registered = null;
        }
        return Tasks.forResult(null);
    }

    /** The pending intent that updates go to, or null when none is requested. */
    public static PendingIntent getRegisteredIntent() {
        return registered;
    }
}
