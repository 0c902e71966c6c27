/*
 * Robolectric tests of MainActivity's visible behaviour: the shortcut and rating prompts, URL
 * entry, the WebView clients, downloads, the exit dialog, ads, analytics and GCM. Most tests start
 * with launch(), which drives an activity through setup and runs its pending main-thread work.
 * Results are read back from shadows: loaded URLs, started activities, broadcasts, dialogs and
 * toasts. Analytics hits and ad calls are checked by counting log lines under the tags "GAv4",
 * "Appnext" and "Chartboost". Several launches within one test share the application's
 * preferences, so counters stored there carry over from one launch to the next.
 */
package armor.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch() {
        // setup() runs create, start, post-create, resume and visible, so the activity is fully on
        // screen before idle() runs any work it posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // This runs the main-thread tasks that are due now; delayed tasks keep waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for answers that come from other threads. */
    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 100 rounds of 50 ms, about five seconds. A final check gives the
        // result, so a timeout shows up as false in the caller's assertTrue.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * This is a substring match, so "interstitial shown" also counts lines such as "interstitial
     * shown: Home".
     */
    private static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) count++;
        }
        return count;
    }

    private static boolean tracked(final String hit) throws InterruptedException {
        // Analytics hits are logged under "GAv4", in the form "&ec=category, &ea=action,
        // &el=label".
        return eventually(() -> logged("GAv4", hit) > 0);
    }

    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The network is captured once, while Robolectric's default network is connected.
     * setOnline(true) puts that same object back, and false sets null, which Utils.isConnected
     * reads as offline.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    private void setOnline(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * This counts every AlertDialog shown in the test with that message, including dismissed ones,
     * so counts only grow across launches.
     */
    private static int alertsSaying(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) count++;
        }
        return count;
    }

    private static String snackbar(MainActivity activity) {
        // Idling first lets a snackbar that was posted to the main thread attach before it is
        // looked up. The result is null when no snackbar was shown.
        idle();
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private static String go(MainActivity activity, String text) {
        activity.urlField.requestFocus();
        shadowOf(activity).setCurrentFocus(activity.urlField);
        activity.urlField.setText(text);
        activity.findViewById(R.id.btn_go).performClick();
        // The result is the last URL the WebView was asked to load, or null if Go loaded nothing.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void firstVisitCreatesTheShortcutAndVisitsTwoToTwelveAskForRatingOnEvenOnes() {
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        String rate = app.getString(R.string.rate_vote);
        MainActivity activity = launch();
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the server address from the resources with "m" added.
        assertEquals(app.getString(R.string.server) + "m", opens.getDataString());
        assertEquals(0, alertsSaying(rate));
        launch();
        assertEquals(1, alertsSaying(rate));
        launch();
        assertEquals(1, alertsSaying(rate));
        // commit() writes synchronously, so the next launch reads 11 and counts that visit as 12,
        // which is even and shows the dialog again.
        activity.prefs.edit().putInt("cuantasVeces", 11).commit();
        launch();
        assertEquals(2, alertsSaying(rate));
        launch();
        assertEquals(2, alertsSaying(rate));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void shortcutNeedsTheLauncherPermissionAndBothStoredFlagsClear() {
        launch();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        MainActivity activity = launch();
        activity.prefs.edit().putInt("esFactible", 1).commit();
        activity.createShortcut();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void onlineLaunchShowsTheServersNoticeAsUtf8() throws InterruptedException {
        // The notice arrives from another thread after the launch, so the test polls. The accented
        // letters only match if the reply is read as UTF-8.
        launch();
        assertTrue(eventually(() -> alertsSaying("Welcome to the browser. Café, naïve: accents come through.") == 1));
    }

    @Test
    public void goLoadsHttpAsItIsAddsHttpToHostsAndSearchesSingleWords() {
        MainActivity activity = launch();
        assertEquals("https://x.org/a", go(activity, "https://x.org/a"));
        assertEquals("http://example.com", go(activity, "example.com"));
        assertEquals(Utils.getSearchUrl(activity) + "cats", go(activity, "cats"));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcome_screen).getVisibility());
    }

    @Test
    public void enterOfflineShowsNoInternetAndTheEntryIsSuggestedAfterARestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        setOnline(false);
        activity.urlField.requestFocus();
        shadowOf(activity).setCurrentFocus(activity.urlField);
        activity.urlField.setText("news");
        activity.urlField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(app.getString(R.string.no_internet), snackbar(activity));
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        controller.pause().stop().destroy();
        assertEquals("news", launch().urlField.getAdapter().getItem(0));
    }

    @Test
    public void homeLoadsTheHomePageStopClearsTheFieldAndOfflineHomeAndRefreshOnlyWarn() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_home).performClick();
        assertEquals(app.getString(R.string.home_url), shadowOf(activity.webView).getLastLoadedUrl());
        activity.urlField.setText("typed");
        activity.findViewById(R.id.btn_stop).performClick();
        assertEquals("", activity.urlField.getText().toString());
        MainActivity offline = launch();
        setOnline(false);
        offline.findViewById(R.id.btn_home).performClick();
        offline.findViewById(R.id.btn_refresh).performClick();
        assertNull(shadowOf(offline.webView).getLastLoadedUrl());
        assertEquals(app.getString(R.string.no_internet), snackbar(offline));
    }

    @Test
    public void pageStartShowsItsUrlAndProgressFinishHidesThemAndJavaScriptDialogsAreCancelled() {
        MainActivity activity = launch();
        client(activity).onPageStarted(activity.webView, "http://x.org/", null);
        assertEquals("http://x.org/", activity.urlField.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_overlay).getVisibility());
        client(activity).onPageFinished(activity.webView, "http://x.org/");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.label_overlay).getVisibility());

        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        JsResult alert = new JsResult(null);
        JsResult confirm = new JsResult(null);
        JsPromptResult prompt = new JsPromptResult(null);
        assertTrue(chrome.onJsAlert(activity.webView, "", "", alert));
        assertTrue(chrome.onJsConfirm(activity.webView, "", "", confirm));
        assertTrue(chrome.onJsPrompt(activity.webView, "", "", "", prompt));
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
    }

    @Test
    public void specialSchemesOpenTheirAppsAndOthersToast() {
        MainActivity activity = launch();
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "mailto:me@x.org?subject=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("me@x.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "smsto:123"));
        assertEquals("smsto:123", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "map:Paris"));
        assertEquals("http://maps.google.com/maps?q=Paris", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "ftp://x.org/f"));
        assertEquals("Unhandled URL scheme: ftp://x.org/f", ShadowToast.getTextOfLatestToast());
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "https://x.org/"));
    }

    /**
     * Runs the action, lets posted work finish, then returns the first download request queued, or
     * null if none was queued.
     */
    private DownloadManager.Request downloadOf(Runnable start) {
        start.run();
        idle();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(manager).getRequestCount() == 0 ? null : shadowOf(manager).getRequest(0);
    }

    @Test
    public void mediaLinkAsksForStorageThenEnqueuesIntoDownloadsOrToastsWhenDenied() {
        final MainActivity activity = launch();
        Runnable link = () -> client(activity).shouldOverrideUrlLoading(activity.webView, "http://x.org/a/song.mp3");
        assertNull(downloadOf(link));
        assertEquals(app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(downloadOf(link)).getDestination().getPath().endsWith("Download/song.mp3"));
    }

    @Test
    public void webViewDownloadReachesTheDownloadListenerWithTheSamePermissionRule() {
        final MainActivity activity = launch();
        Runnable download = () -> shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("http://x.org/f/file.zip", "agent", "", "application/zip", 10);
        assertNull(downloadOf(download));
        assertEquals("Sorry, we need the Storage Permission to do that", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(downloadOf(download)).getDestination().getPath().endsWith("Download/file.zip"));
    }

    @Test
    public void backWalksHistoryThenTheExitDialogWhereNoClosesAndMoreOpensExitUrl() {
        MainActivity activity = launch();
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        // An ad that closes after No leaves the app open.
        client(activity).shouldOverrideUrlLoading(activity.webView, "http://x.org/");
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(app.getString(R.string.exit_url), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitYesFinishesOfflineAndShowsTheExitInterstitialOnline() {
        MainActivity offline = launch();
        setOnline(false);
        offline.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(offline.isFinishing());
        MainActivity startedOffline = launch();
        setOnline(true);
        startedOffline.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(startedOffline.isFinishing());
        MainActivity activity = launch();
        activity.onBackPressed();
        // The ad's close callback ends the process, so the main looper is not idled after this Yes.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(1, logged("Appnext", "interstitial shown"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void starsToastAndOpenTheStoreAndShareSendsTheStoreLink() {
        MainActivity activity = launch();
        activity.findViewById(R.id.app_stars).performClick();
        assertEquals(app.getString(R.string.rate_vote), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=armor.browser", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_body) + "\n https://play.google.com/store/apps/details?id=armor.browser",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void followedLinksShowAnInterstitialOnTheFirstThenEveryThird() {
        MainActivity activity = launch();
        int[] shownAfter = {1, 1, 1, 2, 2, 2, 3};
        for (int link = 0; link < shownAfter.length; link++) {
            client(activity).shouldOverrideUrlLoading(activity.webView, "http://x.org/" + link);
            assertEquals(shownAfter[link], logged("Appnext", "interstitial shown") + logged("Chartboost", "interstitial shown"));
        }
        setOnline(false);
        MainActivity startedOffline = launch();
        setOnline(true);
        assertFalse(client(startedOffline).shouldOverrideUrlLoading(startedOffline.webView, "http://x.org/"));
    }

    @Test
    public void afterAnAppnextErrorInterstitialsComeFromChartboost() throws InterruptedException {
        MainActivity activity = launch();
        activity.interstitial = new Interstitial(activity, "");
        activity.interstitial.loadAd();
        activity.showAd(1);
        assertTrue(tracked("&ec=Appnext, &ea=Interstitial, &el=Error: No Ads"));
        activity.showAd(2);
        assertEquals(1, logged("Chartboost", "interstitial shown: Home"));
        assertTrue(tracked("&ec=Chartboost, &ea=Interstitial, &el=Closed"));
    }

    @Test
    public void nativeAdShowsTitleAndIconAndSendsClicksAndImpressionToTheAdApi() throws InterruptedException {
        final MainActivity activity = launch();
        assertEquals("Sample app", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_container).getVisibility());
        assertTrue(eventually(() -> ((ImageView) activity.findViewById(R.id.icon)).getDrawable() != null));
        assertEquals(1, logged("Appnext", "impression: Sample app"));
        activity.findViewById(R.id.click).performClick();
        assertEquals("market://details?id=com.example.sample", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.privacy).performClick();
        assertEquals(app.getString(R.string.server) + "privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(tracked("&ec=Appnext, &ea=Native, &el=Privacy click"));
    }

    @Test
    public void eventsAreSentOnlineOnly() {
        MainActivity activity = launch();
        MainActivity.trackEvent("Category", "Action", "Label", activity);
        assertEquals(1, logged("GAv4", "&ec=Category, &ea=Action, &el=Label"));
        setOnline(false);
        MainActivity.trackEvent("Category", "Action", "Offline", activity);
        assertEquals(0, logged("GAv4", "Offline"));
    }

    @Test
    public void launchRegistersWithTheServerAndTracksTheIdItKeptAndCalldoradosLoad() throws InterruptedException {
        launch();
        assertTrue(eventually(() -> ShadowLog.getLogsForTag("GAv4").stream()
                .anyMatch(item -> item.msg.matches(".*&ec=Register GCM, &ea=Ok, &el=[0-9a-f-]{36}}"))));
        assertTrue(tracked("&ec=Calldorado, &ea=Load, &el=Ok"));
    }

    @Test
    public void chartboostAndTheWebViewFollowTheLifecycleOnlineOnly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.pause().stop().destroy();
        for (String step : new String[]{"onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"}) {
            assertEquals(step, 1, logged("Chartboost", step));
        }
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
        ShadowLog.clear();
        setOnline(false);
        ActivityController<MainActivity> startedOffline = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertTrue(ShadowLog.getLogsForTag("Chartboost").isEmpty());
        setOnline(true);
        startedOffline.destroy();
    }

    @Test
    public void requestsHoldingHiddenText6GetAnEmptyResponseAndLinksHoldingText7AreNotFollowed() {
        MainActivity activity = launch();
        assertNotNull(client(activity).shouldInterceptRequest(activity.webView, "http://x.org/" + Utils.getEncodedText(6)));
        assertNull(client(activity).shouldInterceptRequest(activity.webView, "http://x.org/"));
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "http://x.org/" + Utils.getEncodedText(7)));
    }
}
