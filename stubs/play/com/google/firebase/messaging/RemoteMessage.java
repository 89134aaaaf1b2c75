// Stand-in for Firebase Cloud Messaging's message: the extras "notification.title",
// "notification.body" and "notification.tag" make its notification, all other extras its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits extras into a notification and data; any other extra, reserved keys such as from or
 * collapse_key included, goes to data, unlike Firebase, which drops them.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "notification.";

    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            if (!key.startsWith(NOTIFICATION_PREFIX)) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        String title = extras.getString(NOTIFICATION_PREFIX + "title");
        String body = extras.getString(NOTIFICATION_PREFIX + "body");
        String tag = extras.getString(NOTIFICATION_PREFIX + "tag");
        notification = (title != null || body != null || tag != null) ? new Notification(title, body, tag) : null;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String tag;

        Notification(String title, String body, String tag) {
            this.title = title;
            this.body = body;
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTag() {
            return tag;
        }
    }
}
