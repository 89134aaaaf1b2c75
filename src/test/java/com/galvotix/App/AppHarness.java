package com.galvotix.App;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the launcher and the user for App: grants what a user grants, launches it and reads what
 * its web view loaded and what JavaScript was sent to the page.
 */
final class AppHarness {

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<App> launch(Intent intent, String... permissions) {
        shadowOf(application()).grantPermissions(permissions);
        return Robolectric.buildActivity(App.class, intent).setup();
    }

    static ActivityController<App> launch(Intent intent) {
        return launch(intent, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACTIVITY_RECOGNITION);
    }

    static CordovaWebView appView(App app) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(app);
    }

    static WebView webView(App app) throws Exception {
        return (WebView) appView(app).getView();
    }

    /** The page that the web view loaded, waiting for a loader thread if one runs. */
    static String loadedUrl(final App app) throws Exception {
        return await(new Callable<String>() {
            public String call() throws Exception {
                return shadowOf(webView(app)).getLastLoadedUrl();
            }
        });
    }

    /** Turns the native-to-JS bridge on in eval mode, as the page's cordova.js does when it loads. */
    static void enableBridge(App app) throws Exception {
        Field field = appView(app).getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(appView(app));
        Field modes = NativeToJsMessageQueue.class.getDeclaredField("bridgeModes");
        modes.setAccessible(true);
        List<?> bridgeModes = (List<?>) modes.get(queue);
        for (int i = 0; i < bridgeModes.size(); i++) {
            if (bridgeModes.get(i) instanceof NativeToJsMessageQueue.EvalBridgeMode) {
                queue.setBridgeMode(i);
            }
        }
    }

    private static String lastJavascript;

    /** The JavaScript that the web view evaluated next, waiting for it if need be. */
    static String sentJavascript(final App app) throws Exception {
        lastJavascript = await(new Callable<String>() {
            public String call() throws Exception {
                String js = shadowOf(webView(app)).getLastEvaluatedJavascript();
                return js != null && !js.equals(lastJavascript) ? js : null;
            }
        });
        return lastJavascript;
    }

    /** Runs the main looper until the value is there, for at most 5 s. */
    static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        T result;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            result = value.call();
            if (result == null) {
                Thread.sleep(20);
            }
        } while (result == null && System.currentTimeMillis() < end);
        return result;
    }

    private AppHarness() {
    }
}
