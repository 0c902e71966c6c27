// Stand-in for an Appnext SDK interstitial callback.
package com.appnext.core.callbacks;

public interface OnAdError {
    void adError(String error);
}
