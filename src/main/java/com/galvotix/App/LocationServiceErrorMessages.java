/*
 * Maps a geofencing status code to a localized message from the app's string resources, for
 * logging or display.
 */
package com.galvotix.App;

import android.content.Context;

/**
 * Texts for the error codes of the geofencing service.
 */
public final class LocationServiceErrorMessages {
    /**
     * The three values are the Play services geofence status codes, for service not available, too
     * many geofences and too many pending intents.
     */
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;
    private static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    private static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.geofence_not_available);
            case GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.geofence_too_many_geofences);
            case GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.geofence_too_many_pending_intents);
            // Any other code, including 0, gets the generic unknown-error text.
            default:
                return context.getString(R.string.unknown_geofence_error);
        }
    }
}
