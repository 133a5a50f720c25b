// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The configuration resource is not read: the stand-in tracker sends nowhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
