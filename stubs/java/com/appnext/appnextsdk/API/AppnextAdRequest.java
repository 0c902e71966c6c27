// Stand-in for the Appnext SDK's native ad request; the stand-in asks for no particular ads.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {
}
