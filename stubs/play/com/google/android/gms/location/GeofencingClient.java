// Stand-in for Google Play services' geofencing client: it keeps the registered geofences with
// their pending intent, so that whoever plays the device can deliver a transition (see
// GeofencingEvent) to them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, Geofence> GEOFENCES = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            GEOFENCES.put(geofence.getRequestId(), geofence);
            INTENTS.put(geofence.getRequestId(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        for (String id : requestIds) {
            GEOFENCES.remove(id);
            INTENTS.remove(id);
        }
        return Tasks.forResult(null);
    }

    /** The geofences registered now, by request id. */
    public static Map<String, Geofence> getRegisteredGeofences() {
        return GEOFENCES;
    }

    /** The pending intent that transitions of the given geofence go to. */
    public static PendingIntent getPendingIntent(String requestId) {
        return INTENTS.get(requestId);
    }
}
