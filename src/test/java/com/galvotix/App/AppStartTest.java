/*
 * Robolectric tests of App's start-up path. They cover loading the local index page, clearing the
 * cache on a version change, starting activity recognition and the beacon service, asking for
 * permissions, the no-network dialog, and turning launch links into a page address. Each test
 * launches App through AppHarness, which grants permissions and reads the loaded URL or the
 * JavaScript sent to the page.
 */
package com.galvotix.App;

import static com.galvotix.App.AppHarness.application;
import static com.galvotix.App.AppHarness.enableBridge;
import static com.galvotix.App.AppHarness.launch;
import static com.galvotix.App.AppHarness.loadedUrl;
import static com.galvotix.App.AppHarness.sentJavascript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends WithBackend {
    /**
     * Links built on this local address reach the test's backend when the app resolves them.
     */
    private static final String BACKEND = "http://127.0.0.1:8765/";
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * With no stored version, the first start clears the web view cache and stores CURRENTVERSION.
     * After a pause, recognition is unregistered, and it stays off on resume once the
     * ACTIVITY_RECOGNITION permission is denied.
     */
    @Test
    public void startLoadsThePageAndStartsDetectionAndBeaconPoll() throws Exception {
        ActivityController<App> controller = launch(new Intent(Intent.ACTION_MAIN));
        App app = controller.get();

        assertEquals("https://localhost/index.html", loadedUrl(app));
        assertTrue(shadowOf(AppHarness.webView(app)).wasClearCacheCalled());
        assertEquals(App.CURRENTVERSION, app.getSharedPreferences(App.SETTINGSFILE, Context.MODE_PRIVATE).getString(App.VERSIONSETTING, null));
        assertNotNull(ActivityRecognitionClient.getRegisteredIntent());
        assertEquals(AppBeaconService.class.getName(), shadowOf(application()).getNextStartedService().getComponent().getClassName());

        controller.pause();
        assertNull(ActivityRecognitionClient.getRegisteredIntent());
        shadowOf(application()).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        controller.resume();
        assertNull(ActivityRecognitionClient.getRegisteredIntent());
    }

    /**
     * Storing the current version beforehand skips the cache clear. Storing "false" under
     * BEACONSETTINGKEY means no AppBeaconService is started.
     */
    @Test
    public void sameVersionKeepsTheCacheAndBeaconPollOffStartsNoScan() throws Exception {
        application().getSharedPreferences(App.SETTINGSFILE, Context.MODE_PRIVATE).edit()
                .putString(App.VERSIONSETTING, App.CURRENTVERSION).putString(App.BEACONSETTINGKEY, "false").commit();

        App app = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("https://localhost/index.html", loadedUrl(app));
        assertFalse(shadowOf(AppHarness.webView(app)).wasClearCacheCalled());
        assertNull(shadowOf(application()).getNextStartedService());
    }

    @Test
    public void noNetworkAsksToGoOnOrQuit() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes App show the dialog instead of loading the page.
        shadowOf(cm).setActiveNetworkInfo(null);

        App app = launch(new Intent(Intent.ACTION_MAIN)).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(shadowOf(AppHarness.webView(app)).getLastLoadedUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://localhost/index.html", loadedUrl(app));

        App quitting = launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Alert buttons deliver clicks through the main looper, so it is idled before the
        // finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quitting.isFinishing());
    }

    @Test
    public void refusedLocationShowsAlertThenStarts() throws Exception {
        // An empty permission list means nothing is pre-granted, so the first request is for fine
        // location.
        App app = launch(new Intent(Intent.ACTION_MAIN), new String[0]).get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);

        app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Paikannus ei toimi", shadowOf(alert).getTitle().toString());
        // The page is only loaded once the refusal alert is dismissed.
        assertNull(shadowOf(AppHarness.webView(app)).getLastLoadedUrl());
        alert.dismiss();
        assertEquals("https://localhost/index.html", loadedUrl(app));
    }

    @Test
    public void bluetoothScanIsAskedOnceLocationIsGrantedFromAndroid12() throws Exception {
        // With fine location already granted, the next request on this SDK level is
        // BLUETOOTH_SCAN.
        App app = launch(new Intent(Intent.ACTION_MAIN), Manifest.permission.ACCESS_FINE_LOCATION).get();

        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);

        int sdk = Build.VERSION.SDK_INT;
        // Faking Android 11 (R) shows that no scan permission is asked there and the page loads at
        // once. The finally block puts the real level back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            App older = launch(new Intent(Intent.ACTION_MAIN), Manifest.permission.ACCESS_FINE_LOCATION).get();
            assertNull(shadowOf(older).getLastRequestedPermission());
            assertEquals("https://localhost/index.html", loadedUrl(older));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void shortLinkAtLaunchIsResolvedThroughBothRedirects() throws Exception {
        App app = launch(view(BACKEND + "s/abc")).get();

        // The short link goes through two redirects and ends with the tag query and the page
        // fragment appended to the local index.
        assertEquals("https://localhost/index.html?tag=t1#p=tagPage", loadedUrl(app));
    }

    @Test
    public void linksAtLaunchThatNeedNoServer() throws Exception {
        // An unknown path on the backend falls back to the bare index page. A site link keeps its
        // query and fragment, and a linkSnippet extra is appended to the index as is.
        assertEquals("https://localhost/index.html", loadedUrl(launch(view(BACKEND + "unknown")).get()));
        assertEquals("https://localhost/index.html?wdg=1#swo=kahvi", loadedUrl(launch(view("http://m.app.example/?wdg=1#swo=kahvi")).get()));
        Intent snippet = new Intent(Intent.ACTION_MAIN).putExtra("linkSnippet", "#p=poiPage&id=poi2");
        assertEquals("https://localhost/index.html#p=poiPage&id=poi2", loadedUrl(launch(snippet).get()));
    }

    @Test
    public void newIntentHandsTheLinkToThePageOnce() throws Exception {
        ActivityController<App> controller = launch(new Intent(Intent.ACTION_MAIN));
        App app = controller.get();
        // Without the eval bridge, messages to the page would stay queued and nothing would reach
        // the web view.
        enableBridge(app);

        controller.newIntent(view(BACKEND + "q1"));
        assertEquals("Page.notificationLinkHandler(\"?qr=1#p=poiPage&id=poi2\", true);", sentJavascript(app));
        assertEquals("?qr=1#p=poiPage&id=poi2", app.getLinkSnippet());
        // getLinkSnippet hands the snippet out once and then returns null.
        assertNull(app.getLinkSnippet());

        controller.newIntent(view("http://m.app.example/?wdg=1#chnl=srch_stops"));
        assertEquals("Page.notificationLinkHandler(\"?wdg=1#chnl=srch_stops\", true);", sentJavascript(app));
        controller.newIntent(new Intent().putExtra("linkSnippet", "#p=adsPage"));
        assertEquals("Page.notificationLinkHandler(\"#p=adsPage\", true);", sentJavascript(app));
    }
}
