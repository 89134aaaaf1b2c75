/*
 * Forwards push messages and token refreshes as ordered broadcasts limited to this app's package,
 * using the same action the beacon code uses for its notifications. Only messages carrying a
 * notification part are forwarded; data-only messages are ignored.
 */
package com.galvotix.App;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "AppFirebaseMS";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Creating  notification");
            // Title, body, the data entry linkSnippet and the tag map to header, payload,
            // linkSnippet and notId; absent values are left out, and the channel is always
            // BEACONS.
            Intent intent = new Intent("com.galvotix.gcm.messages.FROM_GCM");
            if (remoteMessage.getNotification().getTitle() != null)
                intent.putExtra("header", remoteMessage.getNotification().getTitle());
            if (remoteMessage.getNotification().getBody() != null)
                intent.putExtra("payload", remoteMessage.getNotification().getBody());
            if (remoteMessage.getData() != null && remoteMessage.getData().containsKey("linkSnippet"))
                intent.putExtra("linkSnippet", remoteMessage.getData().get("linkSnippet"));

            if (remoteMessage.getNotification().getTag() != null)
                intent.putExtra("notId", remoteMessage.getNotification().getTag());
            intent.putExtra("channel", "BEACONS");
            intent.setPackage(BuildConfig.APPLICATION_ID);
            getApplicationContext().sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Handles new token when it is generated.
     * @param s
     */
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "New token: " + s);
        // Forward the new token in a broadcast
        Intent intent = new Intent("com.galvotix.gcm.messages.FROM_GCM");
        // The broadcast carries only the regId extra, with no header or payload.
        intent.putExtra("regId", s);
        intent.setPackage(BuildConfig.APPLICATION_ID);
        sendOrderedBroadcast(intent, null);
    }
}
