/*
 * Robolectric tests of helpers in Utils and of the GCM registration client, run against the test's
 * application or a freshly built activity. Two tests start background work, an image download and
 * a registration request, aimed at loopback addresses that the tests expect to fail. Each then
 * waits through MainActivityTest.eventually until the task has finished or the callback has fired,
 * and checks what the failure left behind. The shortcut test changes the application's granted
 * permissions and then its info flags in place, so each assertion there depends on the steps
 * before it.
 */
package armor.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import armor.browser.gcm.GcmPrefs;
import armor.browser.gcm.RegistrationCallback;
import armor.browser.gcm.RegistrationClient;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Robolectric's application for the running test; the shortcut and registration tests change
     * its permissions, flags and saved server URL.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mediaUrlsAreAudioOrVideoFilesByExtensionWithAnyQuery() {
        assertTrue(Utils.isMediaUrl("http://x.org/a/song.mp3"));
        // An upper-case extension followed by a query string must still count as media.
        assertTrue(Utils.isMediaUrl("https://x.org/Clip.MP4?t=10"));
        assertFalse(Utils.isMediaUrl("http://x.org/page.html"));
        // Here the text mp3 appears only in the host name and the path has no extension, so this
        // must not count as media.
        assertFalse(Utils.isMediaUrl("http://mp3.org/"));
    }

    @Test
    public void randomInRangeGivesBothEnds() {
        Set<Integer> seen = new HashSet<>();
        // If both values are equally likely, 200 draws all landing on one of them has a chance of
        // 2 × 2^-200 = 2^-199, so seeing both shows that both bounds are inclusive.
        for (int i = 0; i < 200; i++) seen.add(Utils.randomInRange(1, 2));
        assertEquals(Set.of(1, 2), seen);
    }

    @Test
    public void noticeWithoutMessageOrNotJsonShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An HTML error body is not JSON, and the next input is JSON with a title but no message;
        // neither may open a dialog.
        Utils.showNoticeFromJson("<html>Not found</html>", activity);
        Utils.showNoticeFromJson("{\"title\": \"Notice\"}", activity);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void shortcutChecksAskForTheLauncherPermissionAndInternalStorage() {
        // Without the launcher's INSTALL_SHORTCUT permission this must be nonzero, and after the
        // grant below it must be 0.
        assertNotEquals(0, Utils.isPosibleAvailable(app));
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        assertEquals(0, Utils.isPosibleAvailable(app));
        assertEquals(0, Utils.isFactibleAvailable(app));
        // Setting FLAG_EXTERNAL_STORAGE marks the app as installed on external storage, which must
        // turn isFactibleAvailable's 0 into a nonzero result.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertNotEquals(0, Utils.isFactibleAvailable(app));
    }

    @Test
    public void failedImageLoadLeavesTheViewAsItWas() throws InterruptedException {
        ImageView view = new ImageView(app);
        // A distinct drawable instance, so the later equality check proves the view still holds
        // this very object.
        Drawable before = new ColorDrawable(0);
        view.setImageDrawable(before);
        final Utils.ImageLoadTask task = new Utils.ImageLoadTask(view);
        task.execute("http://127.0.0.1:8089/missing.png");
        // AsyncTask sets FINISHED only after onPostExecute has run, so any change the task makes
        // to the view has happened by the time this passes.
        assertTrue(MainActivityTest.eventually(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertEquals(before, view.getDrawable());
    }

    @Test
    public void registrationWithNoServerCallsBackTheError() throws InterruptedException {
        // The client is pointed at port 1 on loopback, where the test expects no server to be
        // listening.
        GcmPrefs.saveServerUrl(app, "http://127.0.0.1:1/push");
        // One-element array so that the anonymous callback can store a result that the test thread
        // then reads.
        final String[] answer = new String[1];
        RegistrationClient.getInstance(app).register("id", new RegistrationCallback() {
            @Override public void onSuccess(String response) { answer[0] = "ok " + response; }

            @Override public void onError(String error) { answer[0] = error; }
        });
        MainActivityTest.eventually(() -> answer[0] != null);
        // The actual answer is the failure message, so a wrong callback or error type shows what
        // came back.
        assertTrue(answer[0], answer[0].startsWith("com.android.volley.NoConnectionError"));
    }
}
