// Stand-in for the Appnext SDK's start-up; there is no ad network here.
package com.appnext.base;

import android.content.Context;
import android.util.Log;

public class Appnext {
    public static void init(Context context) {
        Log.i("Appnext", "init " + context.getPackageName());
    }
}
