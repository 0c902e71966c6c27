// Stand-in for a Google Analytics tracker: send writes the hit to the log, tag GAv4.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    // What else the real tracker collects by itself; the stand-in sends only the hits it is given.
    public void enableExceptionReporting(boolean enable) { }
    public void enableAdvertisingIdCollection(boolean enable) { }
    public void enableAutoActivityTracking(boolean enable) { }

    public void send(Map<String, String> hit) {
        Log.i("GAv4", trackingId + " " + hit);
    }
}
