package com.galvotix.App;

import static com.galvotix.App.AppHarness.application;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvotix.backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: with the backend stand-in running, Robolectric launches App as the launcher does
 * (location, Bluetooth scan and physical activity allowed, as a user would) and this prints what
 * it did.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        BackendServer backend = BackendServer.start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            App app = AppHarness.launch(launcher).get();
            System.out.println("App started, page loaded: " + AppHarness.loadedUrl(app));
            System.out.println("activity detection requested: " + (ActivityRecognitionClient.getRegisteredIntent() != null));
            for (Intent service = shadowOf(application()).getNextStartedService(); service != null; service = shadowOf(application()).getNextStartedService()) {
                System.out.println("service started: " + service.getComponent().getClassName());
            }
        } finally {
            backend.stop();
        }
    }
}
