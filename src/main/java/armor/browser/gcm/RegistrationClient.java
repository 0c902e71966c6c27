/*
 * Posts a registration id as a form to the URL saved with GcmPrefs.saveServerUrl, using Volley.
 * The callback gets the server's reply on success or the error's text on failure, delivered
 * through Volley's listeners. The URL is read when register is called, so an unset one is sent as
 * "".
 */
package armor.browser.gcm;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Collections;
import java.util.Map;

/**
 * Sends a registration id to the saved server URL as the form field regId; the callback gets the
 * server's answer or the error's text.
 */
public class RegistrationClient {
    private final Context context;

    private RegistrationClient(Context context) {
        this.context = context;
    }

    public static RegistrationClient getInstance(Context context) {
        return new RegistrationClient(context);
    }

    public void register(final String regId, final RegistrationCallback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, GcmPrefs.getServerUrl(context), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf gives the error's toString text, so onError always receives a
                // non-null string.
                callback.onError(String.valueOf(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Overriding getParams makes Volley send a form-encoded body, for example
                // regId=abc.
                return Collections.singletonMap("regId", regId);
            }
        };
        // Each call creates a new request queue.
        Volley.newRequestQueue(context).add(request);
    }
}
