/*
 * Sends one Google Analytics screen-view hit per call, using the event text as the screen name and
 * the tracking id from the ga_trackingId string resource; useFlurry is not read.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;

import com.bdgbeehdae.egjbdgbeehdae.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MCAnalyticsHelper {

    public static void logEvent(String eventDetails, boolean useFlurry, Context context) {

        // A new tracker is made on every call rather than kept between calls.
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_trackingId));

        if (tracker != null) {
            tracker.setScreenName(eventDetails);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }
}
