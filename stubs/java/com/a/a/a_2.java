// Stand-in for the permission helper: checks the permissions with the activity and answers on the main looper.
package com.a.a;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    public void a(Activity activity, String[] permissions, final b callback) {
        String missing = null;
        for (String permission : permissions) {
            if (missing == null && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing = permission;
            }
        }
        final String denied = missing;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (denied == null) {
                    callback.a();
                } else callback.a(denied);
            }
        });
    }
}
