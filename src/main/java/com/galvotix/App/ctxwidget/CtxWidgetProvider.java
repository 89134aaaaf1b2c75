/*
 * Handles widget updates and item taps for the collection widget. onUpdate connects each new
 * widget instance to CtxWidgetService and a tap template, then marks it with a "version" option so
 * later updates only ask the factory to reload. onReceive turns item taps, whose extras come from
 * WidgetItem fill-in intents, into either a reload or an activity launch.
 */
package com.galvotix.App.ctxwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.galvotix.App.App;
import com.galvotix.App.R;

public class CtxWidgetProvider extends AppWidgetProvider {
    public static final String TAP_ACTION="com.galvotix.App.ctxwidget.TAP_ACTION";
    public static final String EXTRA_LINKSNIPPET="com.galvotix.App.ctxwidget.EXTRA_LINKSNIPPET";
    public static final String EXTRA_ERROR="com.galvotix.App.ctxwidget.EXTRA_ERROR";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Taps on the error placeholder carry EXTRA_ERROR and simply trigger onDataSetChanged
        // again for that widget. Other taps open App with the item's link snippet appended to the
        // URI query, or with nothing appended when there is no snippet.
        if (intent.getAction().equals(TAP_ACTION)) {
            if (intent.getBooleanExtra(EXTRA_ERROR,false)) AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), R.id.ctxwidget_stack_view);
            else {
                String ls=intent.getStringExtra(EXTRA_LINKSNIPPET);
                Intent browserIntent=new Intent(context, App.class);
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setData(Uri.parse("http://m.widgethost.example/?wdg=4"+(ls!=null?ls:"")));

                context.startActivity(browserIntent);
            }
        }

        // The intent is still passed on so the standard update callbacks reach this provider.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("DroidGap", "CtxWidgetProvider::onUpdate "+appWidgetIds.length);

        for (int i = 0; i < appWidgetIds.length; i++) {
            Bundle options=appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);

            // Widgets already configured with version "6" only need their data refreshed; any
            // other value, or none, goes through full setup.
            if (options!=null && "6".equals(options.getString("version",null)))  {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],R.id.ctxwidget_stack_view);
            } else {
                if (options==null) options=new Bundle();
                options.putString("version","6");

                Log.d("DroidGap","New widget found");

                Intent intent = new Intent(context, CtxWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Putting the extras into the data URI makes intents for different widget ids
                // compare as different, so each instance gets its own factory and pending intent.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tassactxwidget);
                rv.setRemoteAdapter(R.id.ctxwidget_stack_view, intent);

                // Shown while the factory reports zero items.
                rv.setEmptyView(R.id.ctxwidget_stack_view, R.id.ctxwidget_empty_view);

                Intent clickIntent = new Intent(context, CtxWidgetProvider.class);
                clickIntent.setAction(TAP_ACTION);
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

                // Each item's fill-in intent is merged into this template, so the template must
                // let item extras be added.
                PendingIntent clickPI = PendingIntent.getBroadcast(context,
                        0, clickIntent,
                        App.MUTABLE_PENDING_INTENT_FLAG);
                rv.setPendingIntentTemplate(R.id.ctxwidget_stack_view, clickPI);

                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);

                // The version marker is stored after the views are set, so the next update takes
                // the short path.
                appWidgetManager.updateAppWidgetOptions(appWidgetIds[i], options);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],R.id.ctxwidget_stack_view);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
