// Stand-in for the Chartboost SDK's delegate: every callback does nothing unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) { }

    public void didDismissInterstitial(String location) { }

    public void didCloseInterstitial(String location) { }

    public void didClickInterstitial(String location) { }
}
