/*
 * Static helpers for the browser activity: a network check, the home and search URLs, the checks
 * that decide whether a launcher shortcut is added, the rate and notice dialogs, a snackbar, a
 * media-link test, a random pick and a background image load. They keep no state of their own. The
 * two URL getters read the same "Browser" preference keys that initFirstRun writes, and they fall
 * back to the same resource strings, so they give the same answer before and after first-run setup
 * until a stored value changes.
 */
package armor.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /*
     * Stand-in: the code hides some of its own texts and reads them through these two members. This
     * stand-in decodes nothing: getEncodedText gives a placeholder that no URL holds, so no request
     * is blocked and no link is held back.
     */
    public static String getEncodedText(int index) {
        return "<hidden text " + index + ">";
    }

    public static String decryptRc4(String text) {
        return text;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network and a network that exists but is not yet connected both count as
        // offline.
        return network != null && network.isConnected();
    }

    /**
     * The home page and the search prefix are the user's, in the "Browser" preferences; first-run
     * setup fills them from the resources.
     */
    public static void initFirstRun(Activity activity, SharedPreferences prefs) {
        // This writes over any home or search URL already stored. apply() writes to disk in the
        // background, but a read in this process right after it already sees the new values.
        prefs.edit().putString("homeUrl", activity.getString(R.string.home_url))
                .putString("searchUrl", activity.getString(R.string.search_url)).apply();
    }

    public static String getHomeUrl(Context context) {
        // The fallback is the resource that initFirstRun stores, so a missing key and a fresh
        // install give the same URL.
        return context.getSharedPreferences("Browser", Context.MODE_PRIVATE).getString("homeUrl", context.getString(R.string.home_url));
    }

    public static String getSearchUrl(Context context) {
        return context.getSharedPreferences("Browser", Context.MODE_PRIVATE).getString("searchUrl", context.getString(R.string.search_url));
    }

    /**
     * 0 (PackageManager.PERMISSION_GRANTED) when the launcher lets this app add a shortcut.
     */
    public static int isPosibleAvailable(Context context) {
        // Any other result (PERMISSION_DENIED, -1) means no, so a caller must compare with 0 and
        // not treat the int as a flag.
        return context.checkCallingOrSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT");
    }

    /**
     * 0 when the app is installed on internal storage; a launcher drops shortcuts to an app on
     * removable storage.
     */
    public static int isFactibleAvailable(Context context) {
        // The mask leaves either 0 or the flag's own bit (262144), never 1, so a check must test
        // for zero and not for equality with 1.
        return context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE;
    }

    public static void showRateDialog(final Activity activity, int visitCount) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_vote)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    /**
     * The notice is {"title": ..., "message": ...}; without a message there is nothing to show.
     */
    public static void showNoticeFromJson(String json, Activity activity) {
        try {
            JSONObject notice = new JSONObject(json);
            // optString gives "" for a missing key, so a missing message and an empty message are
            // both skipped.
            String message = notice.optString("message");
            if (!message.isEmpty()) {
                new AlertDialog.Builder(activity)
                        .setTitle(notice.optString("title"))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } catch (JSONException e) {
            // Not a notice: nothing to show
        }
    }

    public static void showSnackbar(Context context, View view, String text, String length) {
        // Only the exact text "LONG" picks LENGTH_LONG. Any other text gives LENGTH_SHORT, and
        // because equals is called on the literal, a null length does the same instead of
        // throwing.
        Snackbar.make(view, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A link to an audio or video file, by its extension; a query or fragment may follow.
     */
    public static boolean isMediaUrl(String url) {
        return url.toLowerCase().matches(".*\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac|wma|mp4|m4v|3gp|webm|mkv|avi|mov|wmv|flv)([?#].*)?");
    }

    public static int randomInRange(int min, int max) {
        // Both ends are included: randomInRange(1, 3) calls nextInt(3), which gives 0 to 2, so the
        // result is 1, 2 or 3. The caller must keep min <= max; otherwise the bound is zero or
        // negative and nextInt throws IllegalArgumentException.
        return min + new Random().nextInt(max - min + 1);
    }

    /**
     * Shows the image at the first URL passed to execute. The download and the decode run on a
     * background thread, and the view is touched only in onPostExecute on the main thread.
     */
    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only urls[0] is read. Try-with-resources closes the stream whether or not decoding
            // succeeds.
            try (InputStream in = new URL(urls[0]).openStream()) {
                // decodeStream returns null for data that is not an image, and onPostExecute
                // treats that the same as a failed download.
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // A malformed URL also lands here, because MalformedURLException is an
                // IOException.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed load leaves the view as it was
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
