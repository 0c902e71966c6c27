// Stand-in for the GCM client; there is no GCM service here. It blocks like the real one, so call it off the
// main thread. The registration id is made from the app's package and the sender ids, the same for the same pair.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String senders = String.join(",", senderIds);
        if (senders.isEmpty()) throw new IOException("INVALID_SENDER");
        String key = context.getPackageName() + "/" + senders;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
