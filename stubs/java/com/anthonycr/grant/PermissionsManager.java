// Stand-in for the Grant permissions library, which no registry serves: checks the permissions with the activity and answers on the main looper.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class PermissionsManager {
    private static final PermissionsManager instance = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return instance;
    }

    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, final PermissionsResultAction callback) {
        String missing = null;
        for (String permission : permissions) {
            // Grant asks the user for missing permissions; this stub never asks and reports the
            // first missing one denied.
            if (missing == null && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing = permission;
            }
        }
        final String denied = missing;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (denied == null) {
                    callback.onGranted();
                } else callback.onDenied(denied);
            }
        });
    }
}
