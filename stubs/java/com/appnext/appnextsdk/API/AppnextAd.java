// Stand-in for a native ad of the Appnext SDK.
package com.appnext.appnextsdk.API;

public class AppnextAd {
    private final String title;
    private final String imageUrl;
    final String storeUrl;

    AppnextAd(String title, String imageUrl, String storeUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.storeUrl = storeUrl;
    }

    public String getAdTitle() {
        return title;
    }

    public String getImageURL() {
        return imageUrl;
    }
}
