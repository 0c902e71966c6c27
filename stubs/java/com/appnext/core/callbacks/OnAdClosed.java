// Stand-in for an Appnext SDK interstitial callback.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
