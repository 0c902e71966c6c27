// Stand-in for the Grant permissions library's callback: onGranted() when every permission is granted, onDenied(String) with the first one missing.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
