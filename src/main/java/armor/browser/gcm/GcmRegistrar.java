/*
 * Fetches a GCM registration id on a new thread and reports it, or the IOException's message, to a
 * RegistrationCallback on the main thread. The sender id is read from GcmPrefs at the time
 * register runs, so saveSenderId must come first; an unset id goes to GCM as "".
 */
package armor.browser.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets a registration id for the saved sender id from GCM, off the main thread, and hands it or the
 * error to the callback on the main thread.
 */
public class GcmRegistrar {
    private final Context context;

    private GcmRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Every call builds a new instance; no instance is shared.
     */
    public static GcmRegistrar getInstance(Context context) {
        return new GcmRegistrar(context);
    }

    public void register(final RegistrationCallback callback) {
        // The handler is tied to the main looper, so both callbacks run on the UI thread whichever
        // thread called register.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // GoogleCloudMessaging.register blocks on the network, which is why each
                    // register call starts its own thread. Only an IOException is turned into
                    // onError.
                    final String regId = GoogleCloudMessaging.getInstance(context).register(GcmPrefs.getSenderId(context));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(regId);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
