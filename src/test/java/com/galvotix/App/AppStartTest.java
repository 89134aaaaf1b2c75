package com.galvotix.App;

import static com.galvotix.App.AppHarness.application;
import static com.galvotix.App.AppHarness.launch;
import static com.galvotix.App.AppHarness.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.galvotix.backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void startLoadsThePageAndStartsDetectionAndBeaconPoll() throws Exception {
        App app = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("https://localhost/index.html", loadedUrl(app));
        assertTrue(shadowOf(AppHarness.webView(app)).wasClearCacheCalled());
        assertEquals(App.CURRENTVERSION, app.getSharedPreferences(App.SETTINGSFILE, Context.MODE_PRIVATE).getString(App.VERSIONSETTING, null));
        assertNotNull(ActivityRecognitionClient.getRegisteredIntent());
        assertEquals(AppBeaconService.class.getName(), shadowOf(application()).getNextStartedService().getComponent().getClassName());
    }
}
