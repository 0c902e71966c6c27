// Stand-in for Google Analytics; there is no analytics service here. Its trackers write each hit to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    // Hits are written at once, so there is no batch to dispatch.
    public void setLocalDispatchPeriod(int seconds) { }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
