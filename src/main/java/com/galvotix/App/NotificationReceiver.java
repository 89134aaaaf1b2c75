/*
 * Turns a received broadcast into a system notification. Intents carrying a "regId" extra are only
 * logged. Any other intent with extras becomes a notification titled by "header", with "payload"
 * as both its short text and its expanded big text. It goes to the channel named by "channel", or
 * to the def_channel string resource when that extra is missing or empty. Tapping the notification
 * opens App in a fresh task, at a URI whose path ends in the "linkSnippet" extra.
 */
package com.galvotix.App;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Log.d("DroidGap", "Received notification " + intent);
        if (extras != null) {
            if (extras.getString("regId") != null) {
                Log.e("DroidGap", "NotificationReceiver:onReceive Received registration!");
            } else {
                Log.d("DroidGap", "NotificationReceiver:message received");
                String header = extras.getString("header");
                String text = extras.getString("payload");

                // A missing or non-numeric notId leaves id at 0, so all such messages share one
                // notification and each replaces the last; notId "42" gives id 42.
                int id = 0;
                try {
                    id = Integer.parseInt(extras.getString("notId"));
                } catch (Exception ex) {
                    // not important
                }
                String channelId = extras.getString("channel");
                if (channelId == null || channelId.isEmpty()) {
                    channelId = context.getString(R.string.def_channel);
                }
                Intent launch = new Intent (context, App.class);
                launch.setData(Uri.parse("http://m.app.example/" + extras.getString("linkSnippet")));
                // NEW_TASK is required to start an activity from a receiver's context, and
                // CLEAR_TASK discards the existing task so App opens with this URI.
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setLights(Color.RED, 666, 666)
                        .setOnlyAlertOnce(true)
                        .setVibrate(App.VIBRATE)
                        .setSmallIcon(R.drawable.s_not_icon)
                        .setContentTitle(header)
                        .setContentText(text)
                        .setColor(0xfffa4a41)
                        .setContentIntent(PendingIntent.getActivity(context, 0, launch, App.PENDING_INTENT_FLAG));
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                try {
                    // setWhen takes epoch milliseconds, so "issued" must be a long in that unit; a
                    // missing or unparsable value keeps the builder's default time.
                    builder.setWhen(Long.parseLong(extras.getString("issued")));
                } catch (Exception ex) {
                    // not important
                }

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                bigTextStyle.bigText(text);
                manager.notify(id, bigTextStyle.build());
            }
        }
        // Runs for every intent, even one without extras, and ends delivery of an ordered
        // broadcast to lower-priority receivers.
        this.abortBroadcast();
    }
}
