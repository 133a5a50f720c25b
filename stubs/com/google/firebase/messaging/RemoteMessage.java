// Stand-in for Firebase's RemoteMessage: a push message read from the extras Bundle the push transport delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The sender is the "from" extra; keys beginning "notification." make the notification part
 * ("notification.body"); every other string extra, except transport keys beginning "google.",
 * is the data payload.
 */
public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData = new HashMap<String, String>();
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString("from");
        String body = null;
        boolean hasNotification = false;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (key.startsWith("notification.")) {
                hasNotification = true;
                if (key.equals("notification.body")) {
                    body = String.valueOf(value);
                }
            } else if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
                mData.put(key, (String) value);
            }
        }
        mNotification = hasNotification ? new Notification(body) : null;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
