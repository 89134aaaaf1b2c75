package com.galvotix.App;

import static com.galvotix.App.AppHarness.application;
import static com.galvotix.App.AppHarness.await;
import static com.galvotix.App.AppHarness.enableBridge;
import static com.galvotix.App.AppHarness.launch;
import static com.galvotix.App.AppHarness.sentJavascript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.galvotix.backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends WithBackend {
    private static final String FROM_GCM = "com.galvotix.gcm.messages.FROM_GCM";
    private static NotificationManager notifications() {
        return (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent message(String notId, String channel) {
        return new Intent(FROM_GCM).setPackage(BuildConfig.APPLICATION_ID)
                .putExtra("header", "Tervetuloa").putExtra("payload", "Kahvi 1 €").putExtra("linkSnippet", "#p=poiPage&id=poi2")
                .putExtra("notId", notId).putExtra("channel", channel).putExtra("issued", "1700000000000");
    }

    private static void broadcast(Intent intent) {
        application().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runningAppTurnsBroadcastsIntoPageEvents() throws Exception {
        App app = launch(new Intent(Intent.ACTION_MAIN)).get();
        enableBridge(app);

        broadcast(message("501", "BEACONS"));
        String js = sentJavascript(app);
        assertTrue(js, js.startsWith("GCM_Event({") && js.contains("\"event\":\"message\"") && js.contains("\"notId\":\"501\"") && js.contains("\"header\":\"Tervetuloa\""));
        assertEquals(0, shadowOf(notifications()).size());

        broadcast(new Intent(FROM_GCM).setPackage(BuildConfig.APPLICATION_ID).putExtra("regId", "token-1"));
        assertEquals("GCM_Event({\"event\":\"registered\",\"regid\":\"token-1\"});", sentJavascript(app));

        broadcast(new Intent(ActivityRecognitionIntentService.BROADCAST_UPDATE).setPackage(BuildConfig.APPLICATION_ID)
                .putExtra(ActivityRecognitionIntentService.RECOGNITION_RESULT, new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_BICYCLE, 80), 0)));
        assertEquals("GCM_Event({\"event\":\"activity\",\"type\":\"bike\"});", sentJavascript(app));
    }

    @Test
    public void withoutTheAppTheMessageBecomesANotification() {
        broadcast(message("501", "BEACONS"));

        Notification notification = shadowOf(notifications()).getNotification(501);
        assertEquals("BEACONS", notification.getChannelId());
        assertEquals(1700000000000L, notification.when);
        assertEquals("Tervetuloa", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Kahvi 1 €", notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://m.app.example/#p=poiPage&id=poi2", tap.getDataString());
    }

    @Test
    public void notificationIdChannelAndRegistrationRules() {
        broadcast(message("not-a-number", null));
        assertEquals(application().getString(R.string.def_channel), shadowOf(notifications()).getNotification(0).getChannelId());

        broadcast(new Intent(FROM_GCM).setPackage(BuildConfig.APPLICATION_ID).putExtra("regId", "token-1"));
        broadcast(new Intent(FROM_GCM).setPackage(BuildConfig.APPLICATION_ID));
        assertEquals(1, shadowOf(notifications()).size());
    }

    private static Intent relayed(Intent toService) {
        Robolectric.buildService(AppFirebaseMessagingService.class, toService).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(application()).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void firebaseNotificationsAndTokensAreRelayed() {
        Intent message = relayed(new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("notification.title", "Otsikko").putExtra("notification.body", "Teksti").putExtra("notification.tag", "77")
                .putExtra("linkSnippet", "#p=adsPage"));
        assertEquals(FROM_GCM, message.getAction());
        assertEquals("Otsikko", message.getStringExtra("header"));
        assertEquals("Teksti", message.getStringExtra("payload"));
        assertEquals("#p=adsPage", message.getStringExtra("linkSnippet"));
        assertEquals("77", message.getStringExtra("notId"));
        assertEquals("BEACONS", message.getStringExtra("channel"));

        Intent token = relayed(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-2"));
        assertEquals("token-2", token.getStringExtra("regId"));
    }

    @Test
    public void firebaseDataOnlyMessageIsDropped() {
        assertNull(relayed(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("linkSnippet", "#p=adsPage")));
    }

    private static List<NotificationChannel> channels() throws Exception {
        return await(new Callable<List<NotificationChannel>>() {
            public List<NotificationChannel> call() {
                List<NotificationChannel> channels = notifications().getNotificationChannels();
                return channels.size() < 5 ? null : channels;
            }
        });
    }

    @Test
    public void idsAreStoredAndChannelsComeFromTheServer() throws Exception {
        App app = launch(new Intent(Intent.ACTION_MAIN)).get();
        app.setUidUit("user-1", "type-1", "fi");

        List<NotificationChannel> channels = channels();
        assertEquals(5, channels.size());
        assertEquals("Uutiset", notifications().getNotificationChannel("NEWS").getName().toString());
        assertEquals("Eddystone-majakat", notifications().getNotificationChannel("BEACONS").getName().toString());
        assertEquals("Lähi-ilmoitukset", notifications().getNotificationChannel("GFPOI").getName().toString());

        App.UID = App.UIT = App.LANG = null;
        App.setUidUit(application());
        assertEquals("user-1", App.UID);
        assertEquals("type-1", App.UIT);
        assertEquals("fi", App.LANG);
    }

    @Test
    public void failedAlertTypeRequestCreatesNoChannels() throws Exception {
        App app = launch(new Intent(Intent.ACTION_MAIN)).get();
        backend.stop();
        try {
            app.setUidUit("user-1", "type-1", "en");
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(notifications().getNotificationChannels().isEmpty());
        } finally {
            backend = BackendServer.start();
        }
    }

    @Test
    public void activityRecognitionResultReachesThePage() throws Exception {
        App app = launch(new Intent(Intent.ACTION_MAIN)).get();
        enableBridge(app);

        // The device delivers a result to the intent that the app registered.
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_FOOT, 90), 0));
        ActivityRecognitionClient.getRegisteredIntent().send(application(), 0, result);
        Intent started = shadowOf(application()).getNextStartedService();
        while (!ActivityRecognitionIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(application()).getNextStartedService();
        }
        Robolectric.buildService(ActivityRecognitionIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("GCM_Event({\"event\":\"activity\",\"type\":\"walk\"});", sentJavascript(app));
    }

    @Test
    public void intentWithoutRecognitionResultSendsNothing() {
        Robolectric.buildService(ActivityRecognitionIntentService.class).create().get().onHandleIntent(new Intent());

        assertTrue(shadowOf(application()).getBroadcastIntents().isEmpty());
    }
}
