/*
 * Drives a launcher widget with five shortcut buttons, each opening App at a URI whose fragment
 * selects a channel and sometimes a page. onUpdate binds the click intents of the buttons.
 * onAppWidgetOptionsChanged, called after a resize, only changes which buttons are visible, so the
 * bindings made in onUpdate stay in place.
 */
package com.galvotix.App;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class TassaWidgetProvider extends AppWidgetProvider {

    // Hides buttons that do not fit into the current widget width
    @Override
    public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        RemoteViews views =
                new RemoteViews(context.getPackageName(), R.layout.tassawidget);
        Log.d("DroidGap", "WIDGET RESIZE MIN "+newOptions.get("appWidgetMinWidth") + " MAX "+newOptions.get("appWidgetMaxWidth"));
        // The minimum width option is given in density-independent pixels and arrives boxed, so it
        // is cast to Integer and unboxed.
        int width=(Integer) newOptions.get("appWidgetMinWidth");
        // Example: a width of 170 hides only services; a width of 50 leaves only stops, plus
        // groceries, which none of these rules ever hides.
        if (width<200) {
            views.setViewVisibility(R.id.services_button, View.GONE);
        } else {
            views.setViewVisibility(R.id.services_button, View.VISIBLE);
        }
        if (width<160) {
            views.setViewVisibility(R.id.roadweather_button, View.GONE);
        } else {
            views.setViewVisibility(R.id.roadweather_button, View.VISIBLE);
        }
        if (width<80) {
            views.setViewVisibility(R.id.ads_button, View.GONE);
        } else {
            views.setViewVisibility(R.id.ads_button, View.VISIBLE);
        }
        if (width<40) {
            views.setViewVisibility(R.id.stops_button, View.GONE);
        } else {
            views.setViewVisibility(R.id.stops_button, View.VISIBLE);
        }
        // partiallyUpdateAppWidget merges these visibility changes into the current views instead
        // of replacing them, which keeps the click intents set in onUpdate.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tassawidget);
            // One Intent is reused for all five buttons, with setData called before each
            // getActivity. A PendingIntent's identity includes the intent data, so each button
            // still gets its own PendingIntent despite the shared request code 0.
            Intent launch = new Intent(context, App.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            launch.setData(Uri.parse("http://m.app.example/?wdg=1"+"#chnl=srch_shops_groceries"));
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, launch, App.PENDING_INTENT_FLAG);
            views.setOnClickPendingIntent(R.id.groceries_button, pendingIntent);

            launch.setData(Uri.parse("http://m.app.example/?wdg=1"+"#chnl=srch_traffic_weather&p=mapPage"));
            pendingIntent = PendingIntent.getActivity(context,
                    0, launch, App.PENDING_INTENT_FLAG);
            views.setOnClickPendingIntent(R.id.roadweather_button, pendingIntent);

            launch.setData(Uri.parse("http://m.app.example/?wdg=1"+"#chnl=srch_shops_services&p=onRoutePage"));
            pendingIntent = PendingIntent.getActivity(context,
                    0, launch, App.PENDING_INTENT_FLAG);
            views.setOnClickPendingIntent(R.id.services_button, pendingIntent);

            launch.setData(Uri.parse("http://m.app.example/?wdg=1" + "#p=adsPage&chnl=n_find_all"));
            pendingIntent = PendingIntent.getActivity(context,
                    0, launch, App.PENDING_INTENT_FLAG);
            views.setOnClickPendingIntent(R.id.ads_button, pendingIntent);

            launch.setData(Uri.parse("http://m.app.example/?wdg=1" + "#chnl=srch_stops"));
            pendingIntent = PendingIntent.getActivity(context,
                    0, launch, App.PENDING_INTENT_FLAG);
            views.setOnClickPendingIntent(R.id.stops_button, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
