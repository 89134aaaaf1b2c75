/*
 * Reacts to geofence transitions delivered by the location services. Entering a geofence records
 * usage and, through sendNotification, may post a notification that opens App at that geofence's
 * link; exiting only records usage. Usage lines build up in the instance list usage during one
 * onReceive, and postUsage sends them together at the end and then empties the list. So every
 * addUsage call must come before that single postUsage. Per-geofence state, such as the
 * notification cooldown, is kept in the "tassaPref" shared preferences through
 * GeofenceUtils.GeofenceData.
 */
package com.galvotix.App;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceiveTransitionsBroadcast extends BroadcastReceiver {
    public static final String TRANSITION = "com.galvotix.App.TRANSITION";
    /**
     * Each entry is one semicolon-separated line: type, current time in milliseconds, App.UID,
     * link, cooldown, App.UIT.
     */
    private List<String> usage=new ArrayList<>();
    private static final String TAG="DroidGap";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored and post nothing.
        if (TRANSITION.equals(intent.getAction())) {
            GeofencingEvent ev=GeofencingEvent.fromIntent(intent);
            // On error the message comes from LocationServiceErrorMessages, and no usage is
            // recorded or posted.
            if (ev.hasError()) {
                String errorMessage = LocationServiceErrorMessages.getErrorString(context, ev.getErrorCode());
                Log.e("GeofenceDetection", "Transition error " + errorMessage);
                return;
            }
            int transition = ev.getGeofenceTransition();
            // Only enter and exit are handled; any other transition type, such as dwell, is logged
            // and dropped.
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.e("GeofenceDetection", "Transition: invalid type "+transition);
                return;
            }
            List<Geofence> list=ev.getTriggeringGeofences();

            for (Geofence fence : list) {
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    sendNotification(transition, fence, context);
                } else {
                    SharedPreferences sp = context.getSharedPreferences("tassaPref", Context.MODE_PRIVATE);
                    GeofenceUtils.GeofenceData data=new GeofenceUtils.GeofenceData(fence.getRequestId(), sp);
                    addUsage("GeofenceExited", data, context);
                }
            }
            postUsage(context);
            Log.d("GeofenceDetection", "Transition: "+ (transition==Geofence.GEOFENCE_TRANSITION_ENTER?"enter":"exit") + " " + ((list.size()>0)?(list.get(0).getRequestId()):"") + " " + list.size());
        }
    }

    private void sendNotification(int transition, Geofence trigger, Context context) {
        SharedPreferences sp = context.getSharedPreferences("tassaPref", Context.MODE_PRIVATE);
        GeofenceUtils.GeofenceData data=new GeofenceUtils.GeofenceData(trigger.getRequestId(), sp);
        long now=new Date().getTime();
        // Recorded before the cooldown check, so every entry is counted even when no notification
        // follows, and the line carries the previous cooldown value.
        addUsage("GeofenceEntered", data, context);
        // notify at most once per ten hours per geofence
        if ((data.getCooldown()+36000000L)>now) {
            // Example: a cooldown stored three hours ago is 10,800,000 ms before now, which is
            // less than 36,000,000 ms, so the push is skipped and this log shows 3.0 hours.
            Log.d("GeofenceDetection", "Transition notification to "+data.getName()+" not sent, too early: "+((now-data.getCooldown())/3600000.0d));
            return;
        }
        addUsage("GeofencePush", data, context);
        Intent launch = new Intent(context.getApplicationContext(), App.class);
        launch.setData(Uri.parse("http://m.app.example/" + data.getLink()));
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, data.getChannel());
        builder.setSmallIcon(R.drawable.s_not_icon)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setLights(Color.RED, 666, 666)
                .setOnlyAlertOnce(true)
                .setVibrate(App.VIBRATE)
                .setColor(0xfffa4a41)
                .setContentTitle(data.getTeaser())
                .setContentText(data.getName())
                .setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, launch, App.PENDING_INTENT_FLAG));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the hashCode of the geofence id as the notification id makes a later push for the
        // same geofence replace its earlier notification.
        notificationManager.notify(data.getId().hashCode(), builder.build());
        // The cooldown is set only after the notification is posted, and it is saved with apply(),
        // which writes to disk asynchronously; the waiting window restarts from now.
        data.setCooldown(now);
        SharedPreferences.Editor spe=sp.edit();
        data.toPreferences(spe);
        spe.apply();
    }

    private void addUsage(String type, GeofenceUtils.GeofenceData data, Context context) {
        // App.UID and App.UIT are filled on first use by App.setUidUit when either of them is
        // null.
        if (App.UID==null || App.UIT==null) {
            App.setUidUit(context.getApplicationContext());
        }
        usage.add(type+";"+(new Date().getTime())+";"+ App.UID+";"+data.getLink()+";"+ data.getCooldown()+";"+ App.UIT);
    }

    private void postUsage(Context context) {
        if (!usage.isEmpty()) {
            // enqueue sends the request on a background thread and returns at once; both callbacks
            // only log the outcome.
            UbicsService.Usage service = App.getServer(context.getApplicationContext()).create(UbicsService.Usage.class);
            Call<Void> call = service.postUsage(usage);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call call, Response response) {
                    Log.d(TAG, "Usage posted "+response.code()+" "+response.message());
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    Log.d(TAG, "Usage post error");
                }});
        }
        // Cleared whether or not anything was sent, so the next onReceive starts with an empty
        // buffer.
        usage.clear();
    }
}
