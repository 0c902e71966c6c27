// Stand-in for the Chartboost SDK; there is no ad network here. Showing a cached location reports it dismissed
// and closed, showing one never cached a failed load, on the main looper. Its calls go to the log, tag Chartboost.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static final Set<String> cached = new HashSet<>();
    private static ChartboostDelegate delegate;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i("Chartboost", "start " + appId);
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(String location) {
        cached.add(location);
    }

    public static void showInterstitial(final String location) {
        Log.i("Chartboost", "interstitial shown: " + location);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (cached.contains(location)) {
                    delegate.didDismissInterstitial(location);
                    delegate.didCloseInterstitial(location);
                } else delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    public static void onCreate(Activity activity) { Log.i("Chartboost", "onCreate"); }
    public static void onStart(Activity activity) { Log.i("Chartboost", "onStart"); }
    public static void onResume(Activity activity) { Log.i("Chartboost", "onResume"); }
    public static void onPause(Activity activity) { Log.i("Chartboost", "onPause"); }
    public static void onStop(Activity activity) { Log.i("Chartboost", "onStop"); }
    public static void onDestroy(Activity activity) { Log.i("Chartboost", "onDestroy"); }
}
