/*
 * Configures every placed search widget so that a tap on its text_widget view starts
 * TassaSearchActivity.
 */
package com.galvotix.App;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class TassaSearchWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tassasearchwidget);
            Intent launch = new Intent(context, TassaSearchActivity.class);
            // NEW_TASK is needed because the activity is started from outside any activity.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, launch, App.PENDING_INTENT_FLAG);
            views.setOnClickPendingIntent(R.id.text_widget, pendingIntent);

            // Each widget id gets its own RemoteViews, but all of them share one PendingIntent,
            // since the request code and intent are the same.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
