/*
 * Robolectric tests of geofencing. The setup stores two fences, launches App and registers them
 * with the fake GeofencingClient. Transitions are delivered by sending the saved pending intent
 * with GeofencingEvent extras, and the tests check the notifications shown, the usage lines posted
 * to the backend and the stored cooldown.
 */
package com.galvotix.App;

import static com.galvotix.App.AppHarness.application;
import static com.galvotix.App.AppHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends WithBackend {
    private App app;
    /**
     * The two fences differ in id, radius and channel: poi2 uses GFPOI and guide1 uses GFCOLL.
     */
    private final GeofenceUtils.GeofenceData kahvila = new GeofenceUtils.GeofenceData("poi2", 60.169, 24.94, 150f, "Kahvila Esimerkki", "Kahvi 1 €", "#p=poiPage&id=poi2", "GFPOI");
    private final GeofenceUtils.GeofenceData opas = new GeofenceUtils.GeofenceData("guide1", 60.17, 24.95, 300f, "Kävelyopas", "Opas lähellä", "#p=guidePage", "GFCOLL");

    @Before
    public void setUp() {
        App.UID = "user-1";
        App.UIT = "type-1";
        // the page stores its geofences before it registers them
        SharedPreferences.Editor editor = application().getSharedPreferences(App.PREFFILE, Context.MODE_PRIVATE).edit();
        kahvila.toPreferences(editor);
        opas.toPreferences(editor);
        editor.commit();
        // Registration runs after launch because it is a method of the running App.
        app = launch(new Intent(Intent.ACTION_MAIN)).get();
        app.registerGeofences(Arrays.asList(kahvila, opas));
    }

    @After
    public void tearDown() {
        // The fake client keeps its registered fences in static state, so they are cleared after
        // each test.
        GeofencingClient.getRegisteredGeofences().clear();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a transition to the geofences' pending intent as the device does. */
    private static void deliver(String id, Intent event) throws Exception {
        // Sends the intent saved at registration with the event extras filled in, then idles the
        // looper so the receiver's work runs.
        GeofencingClient.getPendingIntent(id).send(application(), 0, event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent transition(int transition, String... ids) {
        // GeofencingEvent reads the transition type and the triggering ids from these extras.
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(ids)));
    }

    @Test
    public void registeredFencesGoToPlayServicesAndCanBeRemoved() throws Exception {
        Geofence fence = GeofencingClient.getRegisteredGeofences().get("poi2");
        assertEquals(60.169, fence.getLatitude(), 1e-9);
        assertEquals(24.94, fence.getLongitude(), 1e-9);
        assertEquals(150f, fence.getRadius(), 0f);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, fence.getTransitionTypes());
        Intent target = shadowOf(GeofencingClient.getPendingIntent("guide1")).getSavedIntent();
        assertEquals(ReceiveTransitionsBroadcast.class.getName(), target.getComponent().getClassName());
        assertEquals(ReceiveTransitionsBroadcast.TRANSITION, target.getAction());

        // Removing by id leaves the other fence registered.
        app.unregisterGeofences(Collections.singleton("poi2"));
        assertEquals(Collections.singleton("guide1"), GeofencingClient.getRegisteredGeofences().keySet());
    }

    @Test
    public void enteringNotifiesOnceInTenHoursAndPostsUsage() throws Exception {
        deliver("poi2", transition(Geofence.GEOFENCE_TRANSITION_ENTER, "poi2"));

        // The notification id is the fence id's hashCode. The teaser is the title, the name is the
        // text, and the link fragment is appended to the site address.
        Notification notification = shadowOf(notifications()).getNotification("poi2".hashCode());
        assertEquals("Kahvi 1 €", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Kahvila Esimerkki", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals("GFPOI", notification.getChannelId());
        assertEquals("http://m.app.example/#p=poiPage&id=poi2", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        List<String> lines = usage(2);
        // An entry posts two lines: GeofenceEntered with the fence link, then GeofencePush for the
        // shown notification.
        assertTrue(lines.get(0), lines.get(0).matches("GeofenceEntered;\\d+;user-1;#p=poiPage&id=poi2;0;type-1"));
        assertTrue(lines.get(1), lines.get(1).startsWith("GeofencePush;"));
        long cooldown = new GeofenceUtils.GeofenceData("poi2", application().getSharedPreferences(App.PREFFILE, Context.MODE_PRIVATE)).getCooldown();
        // The stored cooldown is about the time of the entry, within the last minute.
        assertTrue(cooldown > System.currentTimeMillis() - 60000);

        notifications().cancelAll();
        // A second entry inside the cooldown posts GeofenceEntered but shows no notification and
        // posts no GeofencePush, so there are three lines in all.
        deliver("poi2", transition(Geofence.GEOFENCE_TRANSITION_ENTER, "poi2"));
        assertTrue(usage(3).get(2).startsWith("GeofenceEntered;"));
        Thread.sleep(300);
        assertEquals(3, backend.getUsage().size());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void exitDwellAndErrorEvents() throws Exception {
        // Leaving a fence posts a GeofenceExited line.
        deliver("guide1", transition(Geofence.GEOFENCE_TRANSITION_EXIT, "guide1"));
        assertTrue(usage(1).get(0).startsWith("GeofenceExited;"));

        ShadowLog.clear();
        deliver("guide1", transition(Geofence.GEOFENCE_TRANSITION_DWELL, "guide1"));
        // Error code 1000 is the not-available status, so the log uses its text from
        // LocationServiceErrorMessages.
        deliver("guide1", new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        Thread.sleep(300);
        // Dwell and error events post nothing, so only the exit line is on the backend.
        assertEquals(1, backend.getUsage().size());
        assertEquals(0, shadowOf(notifications()).size());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeofenceDetection")) {
            logged |= item.msg.equals("Transition error Geofence service is not available now");
        }
        assertTrue(logged);
    }
}
