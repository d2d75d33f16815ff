package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics, which no registry here serves): of its
 * members only those that the app calls. Its trackers log what they would send.
 */
public class GoogleAnalytics {

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    /**
     * configResId names the string resource that holds the tracking id.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getString(configResId));
    }
}
