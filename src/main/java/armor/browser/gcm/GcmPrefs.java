/*
 * Stores and reads the two GCM settings in the same "Browser" preferences file that Utils uses.
 * GcmRegistrar reads the sender id and RegistrationClient reads the server URL, each time it runs.
 * Settings that were never saved come back as empty strings.
 */
package armor.browser.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The GCM sender id and the URL that takes the registration id, in the app's "Browser" preferences.
 */
public class GcmPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Browser", Context.MODE_PRIVATE);
    }

    public static void saveSenderId(Context context, String senderId) {
        prefs(context).edit().putString("gcmSenderId", senderId).apply();
    }

    public static String getSenderId(Context context) {
        return prefs(context).getString("gcmSenderId", "");
    }

    public static void saveServerUrl(Context context, String serverUrl) {
        prefs(context).edit().putString("gcmServerUrl", serverUrl).apply();
    }

    public static String getServerUrl(Context context) {
        return prefs(context).getString("gcmServerUrl", "");
    }
}
