/*
 * Holds one geofence's data in memory and stores it flat in SharedPreferences, one key per field,
 * each prefixed with the geofence id. toPreferences writes the keys, and the SharedPreferences
 * constructor reads them back. toGeofence turns the same data into a Play services Geofence whose
 * request id is that id, so transition events can be matched back to the stored entry.
 */
package com.galvotix.App;

import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;

/**
 * Geofence data kept in the "tassaPref" preferences under the geofence's id.
 */
public final class GeofenceUtils {

    public static class GeofenceData {
        private final String id;
        private final double latitude;
        private final double longitude;
        private final float radius;
        private final String name;
        private final String teaser;
        private final String link;
        private final String channel;
        /**
         * Not final, unlike the other fields: the first constructor leaves it at 0, and
         * setCooldown changes it after loading so the new value can be written back with
         * toPreferences.
         */
        private long cooldown;

        public GeofenceData(String id, double latitude, double longitude, float radius, String name, String teaser, String link, String channel) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.name = name;
            this.teaser = teaser;
            this.link = link;
            this.channel = channel;
        }

        /**
         * Reads the geofence stored by toPreferences; an unknown id gives empty values and cooldown 0.
         */
        public GeofenceData(String id, SharedPreferences pref) {
            this.id = id;
            // Latitude and longitude are stored as strings because SharedPreferences has no double
            // type. A stored value that is not a number makes parseDouble throw
            // NumberFormatException.
            this.latitude = Double.parseDouble(pref.getString(id + "_lat", "0"));
            this.longitude = Double.parseDouble(pref.getString(id + "_lon", "0"));
            this.radius = pref.getFloat(id + "_radius", 0);
            this.name = pref.getString(id + "_name", null);
            this.teaser = pref.getString(id + "_teaser", null);
            this.link = pref.getString(id + "_link", null);
            this.channel = pref.getString(id + "_channel", null);
            this.cooldown = pref.getLong(id + "_cooldown", 0);
        }

        /**
         * Only fills the editor. The caller must commit or apply it, and it can batch several
         * geofences into one editor, as the tests do. Null name, teaser, link or channel values
         * are passed to putString unchanged.
         */
        public void toPreferences(SharedPreferences.Editor editor) {
            editor.putString(id + "_lat", String.valueOf(latitude));
            editor.putString(id + "_lon", String.valueOf(longitude));
            editor.putFloat(id + "_radius", radius);
            editor.putString(id + "_name", name);
            editor.putString(id + "_teaser", teaser);
            editor.putString(id + "_link", link);
            editor.putString(id + "_channel", channel);
            editor.putLong(id + "_cooldown", cooldown);
        }

        /**
         * Registers for both entering and leaving, with no expiry, so the fence stays until it is
         * removed by its id. For example, id "poi2" at 60.169, 24.94 with radius 150 gives a 150 m
         * circle whose events carry "poi2".
         */
        public Geofence toGeofence() {
            return new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTeaser() {
            return teaser;
        }

        public String getLink() {
            return link;
        }

        public String getChannel() {
            return channel;
        }

        public long getCooldown() {
            return cooldown;
        }

        /**
         * The value is only in memory until toPreferences is called and its editor is committed.
         */
        public void setCooldown(long cooldown) {
            this.cooldown = cooldown;
        }
    }
}
