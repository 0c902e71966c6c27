// Stand-in for the Calldorado caller-id SDK; there is no caller-id service here. Started with a context that
// takes its events, it reports a finished load to it on the main looper.
package com.calldorado;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Calldorado {
    public static void start(Context context) {
        if (context instanceof CalldoradoEventsManager.CalldoradoEventCallback) {
            final CalldoradoEventsManager.CalldoradoEventCallback callback = (CalldoradoEventsManager.CalldoradoEventCallback) context;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    callback.onLoadingFinished();
                }
            });
        }
    }
}
