// Stand-in for an Appnext SDK interstitial callback.
package com.appnext.core.callbacks;

public interface OnAdClicked {
    void adClicked();
}
