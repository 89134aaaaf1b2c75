package com.galvotix.App;

import static com.galvotix.App.AppHarness.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.galvotix.App.ctxwidget.CtxWidgetProvider;
import com.galvotix.App.ctxwidget.CtxWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends WithBackend {
    private static ShadowAppWidgetManager homeScreen() {
        return shadowOf(AppWidgetManager.getInstance(application()));
    }

    private static Intent tap(View view) {
        view.performClick();
        return shadowOf(application()).getNextStartedActivity();
    }

    @Test
    public void searchWidgetOpensTheSearchOverItAndSearchesInTheApp() {
        int id = homeScreen().createWidget(TassaSearchWidgetProvider.class, R.layout.tassasearchwidget);
        Intent search = tap(homeScreen().getViewFor(id).findViewById(R.id.text_widget));
        assertEquals(TassaSearchActivity.class.getName(), search.getComponent().getClassName());

        search.setSourceBounds(new Rect(10, 300, 510, 400));
        Activity activity = Robolectric.buildActivity(TassaSearchActivity.class, search).setup().get();
        EditTextWithBackButton field = activity.findViewById(R.id.text_search);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(500, params.width);
        assertEquals(120, params.height);

        field.setText("kahvi");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent app = shadowOf(application()).getNextStartedActivity();
        assertEquals(App.class.getName(), app.getComponent().getClassName());
        assertEquals("http://m.app.example/?wdg=1#swo=kahvi", app.getDataString());
    }

    @Test
    public void searchClosesOnBackOrATapOutside() {
        Activity typing = Robolectric.buildActivity(TassaSearchActivity.class).setup().get();
        EditTextWithBackButton field = typing.findViewById(R.id.text_search);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, field.getLayoutParams().width);
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!typing.isFinishing());
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(typing.isFinishing());

        Activity tapped = Robolectric.buildActivity(TassaSearchActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        tapped.findViewById(R.id.text_search_bg).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 700, 0));
        assertTrue(tapped.isFinishing());
    }

    /** The platform keeps a copy of the intent that a PendingIntent is made from, Robolectric the intent itself. */
    @Implements(PendingIntent.class)
    public static class ShadowCopyingPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
        }
    }

    @Test
    @Config(shadows = ShadowCopyingPendingIntent.class)
    public void shortcutButtonsOpenTheirPages() {
        int id = homeScreen().createWidget(TassaWidgetProvider.class, R.layout.tassawidget);
        View widget = homeScreen().getViewFor(id);

        List<String> links = new ArrayList<>();
        for (int button : new int[]{R.id.groceries_button, R.id.roadweather_button, R.id.services_button, R.id.ads_button, R.id.stops_button}) {
            Intent open = tap(widget.findViewById(button));
            assertEquals(App.class.getName(), open.getComponent().getClassName());
            links.add(open.getDataString());
        }
        assertEquals(Arrays.asList("http://m.app.example/?wdg=1#chnl=srch_shops_groceries",
                "http://m.app.example/?wdg=1#chnl=srch_traffic_weather&p=mapPage",
                "http://m.app.example/?wdg=1#chnl=srch_shops_services&p=onRoutePage",
                "http://m.app.example/?wdg=1#p=adsPage&chnl=n_find_all",
                "http://m.app.example/?wdg=1#chnl=srch_stops"), links);
    }

    /** The home screen applies a partial update to the views that it shows; Robolectric leaves it out. */
    @Implements(AppWidgetManager.class)
    public static class ShadowPartialUpdate extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(application(), getViewFor(appWidgetId));
        }
    }

    private static List<Integer> shownAt(int width) {
        int id = homeScreen().createWidget(TassaWidgetProvider.class, R.layout.tassawidget);
        homeScreen().setAlwaysRecreateViewsDuringUpdate(true);
        Bundle options = new Bundle();
        options.putInt("appWidgetMinWidth", width);
        options.putInt("appWidgetMaxWidth", width);
        new TassaWidgetProvider().onAppWidgetOptionsChanged(application(), AppWidgetManager.getInstance(application()), id, options);
        View widget = homeScreen().getViewFor(id);
        List<Integer> shown = new ArrayList<>();
        for (int button : new int[]{R.id.groceries_button, R.id.roadweather_button, R.id.services_button, R.id.ads_button, R.id.stops_button}) {
            if (widget.findViewById(button).getVisibility() == View.VISIBLE) {
                shown.add(button);
                assertEquals(App.class.getName(), tap(widget.findViewById(button)).getComponent().getClassName());
            }
        }
        return shown;
    }

    @Test
    @Config(shadows = ShadowPartialUpdate.class)
    public void narrowingTheShortcutWidgetHidesButtonsInOrder() {
        assertEquals(5, shownAt(200).size());
        assertEquals(Arrays.asList(R.id.groceries_button, R.id.roadweather_button, R.id.ads_button, R.id.stops_button), shownAt(199));
        assertEquals(Arrays.asList(R.id.groceries_button, R.id.ads_button, R.id.stops_button), shownAt(150));
        assertEquals(Arrays.asList(R.id.groceries_button, R.id.stops_button), shownAt(79));
        assertEquals(Arrays.asList(R.id.groceries_button), shownAt(39));
    }

    /** As the launcher: gets the widget's factory from its service and loads it on a binder thread. */
    private static RemoteViewsService.RemoteViewsFactory loadedFactory(int widgetId) throws Exception {
        Intent intent = new Intent(application(), CtxWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(CtxWidgetService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        Thread binder = new Thread(new Runnable() {
            public void run() {
                factory.onDataSetChanged();
            }
        });
        binder.start();
        binder.join(30000);
        return factory;
    }

    private static View view(RemoteViewsService.RemoteViewsFactory factory, int position) {
        return factory.getViewAt(position).apply(application(), new FrameLayout(application()));
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void lastKnownLocation() {
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.17);
        location.setLongitude(24.94);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void contextWidgetShowsTheNearestCards() throws Exception {
        int id = homeScreen().createWidget(CtxWidgetProvider.class, R.layout.tassactxwidget);
        assertEquals("6", AppWidgetManager.getInstance(application()).getAppWidgetOptions(id).getString("version"));
        lastKnownLocation();

        RemoteViewsService.RemoteViewsFactory factory = loadedFactory(id);

        assertEquals(5, factory.getCount());
        View poiAd = view(factory, 0);
        assertEquals("Kahvi 1 €", text(poiAd, R.id.ctxwidget_item_header));
        assertEquals("Kahvila Esimerkki", text(poiAd, R.id.ctxwidget_item_adtitle));
        assertEquals(String.format("Tänään kahvi%nvain 1€%n"), text(poiAd, R.id.ctxwidget_item_body));
        assertEquals(View.VISIBLE, poiAd.findViewById(R.id.ctxwidget_item_image).getVisibility());
        View stop = view(factory, 1);
        assertEquals("Rautatientori &  laituri 1 ", text(stop, R.id.ctxwidget_item_header));
        String[] departures = text(stop, R.id.ctxwidget_item_body).split("\n\n");
        assertEquals(5, departures.length);
        assertTrue(departures[0], departures[0].matches("\\d\\d:\\d\\d.*  (55|Rautatientori - Koskela)  .+"));
        View ad = view(factory, 2);
        assertEquals("Kirjat -20 %", text(ad, R.id.ctxwidget_item_header));
        assertEquals(String.format("Kaikki kirjat%nviikon ajan"), text(ad, R.id.ctxwidget_item_body));
        assertEquals(View.GONE, ad.findViewById(R.id.ctxwidget_item_image).getVisibility());
        View numAds = view(factory, 3);
        assertEquals("Tarjouksia lähellä", text(numAds, R.id.ctxwidget_numads_header));
        assertEquals("12", text(numAds, R.id.ctxwidget_numads_num));
        View banner = view(factory, 4);
        assertNull(text(banner, R.id.ctxwidget_item_header));
        assertEquals(View.VISIBLE, banner.findViewById(R.id.ctxwidget_item_image).getVisibility());
        assertEquals(text(poiAd, R.id.ctxwidget_item_header), text(view(factory, 5), R.id.ctxwidget_item_header));
    }

    @Test
    public void contextWidgetShowsTheErrorViewWithoutLocationOrServer() throws Exception {
        int id = homeScreen().createWidget(CtxWidgetProvider.class, R.layout.tassactxwidget);
        RemoteViewsService.RemoteViewsFactory noLocation = loadedFactory(id);
        assertEquals(1, noLocation.getCount());
        assertTrue(view(noLocation, 0).getId() == R.id.ctxwidget_error);

        lastKnownLocation();
        backend.stop();
        RemoteViewsService.RemoteViewsFactory noServer = loadedFactory(id);
        assertEquals(1, noServer.getCount());
        assertTrue(view(noServer, 0).getId() == R.id.ctxwidget_error);
    }

    /** As the launcher's list: applies an item as a collection child and sends its fill-in through the widget's click template. */
    private static Intent tapItem(int widgetId, RemoteViews item) throws Exception {
        Method addFlags = RemoteViews.class.getDeclaredMethod("addFlags", int.class);
        addFlags.setAccessible(true);
        addFlags.invoke(item, 2);
        View view = item.apply(application(), new FrameLayout(application()));
        Object response = view.getTag(Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null));
        Field fillIn = response.getClass().getDeclaredField("mFillIntent");
        fillIn.setAccessible(true);
        PendingIntent template = (PendingIntent) homeScreen().getViewFor(widgetId).findViewById(R.id.ctxwidget_stack_view).getTag();
        template.send(application(), 0, (Intent) fillIn.get(response));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application()).getNextStartedActivity();
    }

    @Test
    public void contextWidgetTapsOpenTheAppOrReload() throws Exception {
        int id = homeScreen().createWidget(CtxWidgetProvider.class, R.layout.tassactxwidget);
        assertNull(tapItem(id, loadedFactory(id).getViewAt(0)));

        lastKnownLocation();
        Intent open = tapItem(id, loadedFactory(id).getViewAt(0));
        assertEquals(App.class.getName(), open.getComponent().getClassName());
        assertEquals("http://m.widgethost.example/?wdg=4&id=poi2&aid=ad2", open.getDataString());
    }
}
