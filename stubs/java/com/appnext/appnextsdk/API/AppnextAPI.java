// Stand-in for the Appnext SDK's native ads; there is no ad network here. A load gives one placeholder ad whose
// image lies at the app's stand-in server (stubs/server.py), or the error "No Ads" without a placement id.
// A click opens the ad's store page, a privacy click the privacy page there; impressions go to the log.
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class AppnextAPI {
    public interface AppnextAdListener {
        void onError(String error);

        void onAdsLoaded(ArrayList<AppnextAd> ads);
    }

    private final Context context;
    private final String placementId;
    private final String server;
    private AppnextAdListener listener;

    public AppnextAPI(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        this.server = context.getString(armor.browser.R.string.server);
    }

    public void setAdListener(AppnextAdListener listener) {
        this.listener = listener;
    }

    public void loadAds(AppnextAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener == null) return;
                if (placementId.isEmpty()) {
                    listener.onError("No Ads");
                } else {
                    ArrayList<AppnextAd> ads = new ArrayList<>();
                    ads.add(new AppnextAd("Sample app", server + "ad.png", "market://details?id=com.example.sample"));
                    listener.onAdsLoaded(ads);
                }
            }
        });
    }

    public void adClicked(AppnextAd ad) {
        open(ad.storeUrl);
    }

    public void privacyClicked(AppnextAd ad) {
        open(server + "privacy.html");
    }

    public void adImpression(AppnextAd ad) {
        Log.i("Appnext", "impression: " + ad.getAdTitle());
    }

    public void finish() {
        listener = null;
    }

    private void open(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
