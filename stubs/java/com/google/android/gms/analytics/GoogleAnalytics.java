package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics, which no registry here serves): of its
 * members only those that the app calls. Its trackers log what they would send.
 */
public class GoogleAnalytics {

    /**
     * Unlike the real singleton, a new one each call.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
