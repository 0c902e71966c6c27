// Stand-in for the Appnext SDK's interstitial; there is no ad network here. A load gives one placeholder ad,
// or the error "No Ads" without a placement id; a shown ad reports closed. Callbacks come on the main looper,
// never inside the call that caused them.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;

public class Interstitial {
    private final String placementId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean loaded;
    private String error;
    private OnAdClosed onAdClosed;
    private OnAdError onAdError;

    public Interstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    // The look of the SDK's own ad screen, which the stand-in does not draw.
    public void setButtonText(String text) { }
    public void setButtonColor(String color) { }
    public void setBackButtonCanClose(boolean canClose) { }
    public void setAutoPlay(boolean autoPlay) { }
    public void setMute(boolean mute) { }
    public void setCreativeType(String type) { }
    public void setOrientation(String orientation) { }

    public void loadAd() {
        main.post(new Runnable() {
            @Override public void run() {
                if (placementId.isEmpty()) {
                    error = "No Ads";
                    if (onAdError != null) onAdError.adError(error);
                } else loaded = true;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        Log.i("Appnext", "interstitial shown: " + placementId);
        main.post(new Runnable() {
            @Override public void run() {
                if (onAdClosed != null) onAdClosed.onAdClosed();
            }
        });
    }

    // Nobody clicks the stand-in's ad.
    public void setOnAdClickedCallback(OnAdClicked callback) { }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    public void setOnAdErrorCallback(final OnAdError callback) {
        onAdError = callback;
        if (error != null) {
            main.post(new Runnable() {
                @Override public void run() {
                    callback.adError(error);
                }
            });
        }
    }
}
