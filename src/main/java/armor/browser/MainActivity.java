package armor.browser;

import static armor.browser.Utils.decryptRc4;
import static armor.browser.Utils.getEncodedText;
import static armor.browser.Utils.getHomeUrl;
import static armor.browser.Utils.getSearchUrl;
import static armor.browser.Utils.initFirstRun;
import static armor.browser.Utils.isConnected;
import static armor.browser.Utils.isFactibleAvailable;
import static armor.browser.Utils.isMediaUrl;
import static armor.browser.Utils.isPosibleAvailable;
import static armor.browser.Utils.randomInRange;
import static armor.browser.Utils.showNoticeFromJson;
import static armor.browser.Utils.showRateDialog;
import static armor.browser.Utils.showSnackbar;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import armor.browser.Utils.ImageLoadTask;
import armor.browser.gcm.GcmPrefs;
import armor.browser.gcm.GcmRegistrar;
import armor.browser.gcm.RegistrationCallback;
import armor.browser.gcm.RegistrationClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.calldorado.Calldorado;
import com.calldorado.CalldoradoEventsManager;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements CalldoradoEventsManager.CalldoradoEventCallback {
    public static Tracker tracker;
    private static MixpanelAPI mixpanel;
    private static AppEventsLogger facebookLogger;
    ImageButton starsButton, shareButton;
    WebView webView;
    AutoCompleteTextView urlField;
    AppnextAPI nativeAdApi;
    AppnextAd nativeAd;
    Interstitial interstitial;
    SharedPreferences prefs;
    Context context;
    Activity activity;
    private int visitCount;
    private Set<String> searchHistory;
    private int interstitialCounter = 1;
    private boolean exitPending = false;
    private boolean chartboostFailed = false;
    private boolean appnextFailed = false;
    private GoogleAnalytics analytics;
    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            search();
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            goBack();
        }
    };
    private View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            goForward();
        }
    };
    private View.OnClickListener homeListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            goHome();
        }
    };
    private View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            reload();
        }
    };
    private View.OnClickListener stopListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            stopLoading();
        }
    };


    // Initialize Calldorado
    private void initCalldorado() {
        Calldorado.start(this);
    }

    // Activity Life cycle stuff
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Calldorado
        initCalldorado();
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        activity = this;
        // Launch counter; it is written back at once, so it counts every onCreate, including ones
        // recreated by the system.
        prefs = getSharedPreferences("Browser", MODE_PRIVATE);
        visitCount = prefs.getInt("cuantasVeces", 0) + 1;
        prefs.edit().putInt("cuantasVeces", visitCount).apply();

        // Visit 1 runs first-run setup and the shortcut; the rate prompt appears only on visits 2,
        // 4, 6, 8, 10 and 12, never after.
        if (visitCount == 1) {
            initFirstRun(this, prefs);
            createShortcut();
        } else if (visitCount == 2 || visitCount == 4 || visitCount == 6 || visitCount == 8 || visitCount == 10 || visitCount == 12) {
            showRateDialog(this, visitCount);
        }

        // Init GCM
        GcmPrefs.saveSenderId(context, getResources().getString(R.string.sender));
        // R.string.server is used as a raw prefix here and below ("push", package + ".txt", "m"),
        // so it has to end with its own separator.
        GcmPrefs.saveServerUrl(context, getResources().getString(R.string.server) + "push");

        // Copied into a new HashSet because the set returned by getStringSet must not be modified
        // in place; addToHistory mutates this copy.
        searchHistory = new HashSet<>(prefs.getStringSet("SearchHistory", new HashSet<String>()));
        updateSuggestions();

        // Ads, analytics and GCM are set up only when online at launch. Offline, tracker,
        // interstitial and nativeAdApi stay null, and trackEvent then sends nothing.
        if (isConnected(this)) {
            String url = getResources().getString(R.string.server) + getPackageName() + ".txt";
            StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Volley decodes a body as ISO-8859-1 when the response names no charset.
                        // Re-encoding each char as a Latin-1 byte and decoding as UTF-8 repairs
                        // that. For example, "Ã©" (bytes C3 A9) becomes "é". Characters outside
                        // Latin-1 do not survive the first step.
                        String iso8859 = URLEncoder.encode(response,"iso8859-1");
                        String utf_8 = URLDecoder.decode(iso8859,"UTF-8");
                        showNoticeFromJson(utf_8, activity);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    trackEvent("Mensaje", "Error", String.valueOf(error), context);
                }
            }
            );
            Volley.newRequestQueue(this).add(stringRequest);

            // Chartboost
            Chartboost.startWithAppId(this, getString(R.string.chartboost), getString(R.string.chartboost_sign));
            Chartboost.onCreate(this);
            Chartboost.setDelegate(chartboostDelegate);
            Chartboost.cacheInterstitial("Home");

            // Appnext
            Appnext.init(context);

            // Interstitial
            interstitial = new Interstitial(this, getResources().getString(R.string.appnext));
            // Masks off alpha so the SDK gets "#RRGGBB". For example, 0xFF3F51B5 gives "#3F51B5".
            String colorHex = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, R.color.colorPrimary)));
            interstitial.setButtonText(getResources().getString(R.string.app_next_download));
            interstitial.setButtonColor(colorHex);
            interstitial.setBackButtonCanClose(true);
            interstitial.setAutoPlay(true);
            interstitial.setMute(false);
            interstitial.setCreativeType("managed");
            interstitial.setOrientation("portrait");
            interstitial.loadAd();
            findViewById(R.id.native_container).setVisibility(View.VISIBLE);
            nativeAdApi = new AppnextAPI(this, getResources().getString(R.string.appnext));

            // Native ad
            nativeAdApi.setAdListener(new AppnextAPI.AppnextAdListener() {
                @Override
                public void onError(String error) {
                    trackEvent("Appnext", "Native", error, context);
                }

                @Override
                public void onAdsLoaded(ArrayList<AppnextAd> appnextAdArrayList) {
                    // Takes the first ad only, so the listener assumes a loaded list is never
                    // empty.
                    nativeAd = appnextAdArrayList.get(0);
                    new ImageLoadTask(findViewById(R.id.icon)).execute(nativeAd.getImageURL());
                    ((TextView) findViewById(R.id.title)).setText(nativeAd.getAdTitle());
                    findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackEvent("Appnext", "Native", "Click", context);
                            nativeAdApi.adClicked(nativeAd);
                        }
                    });
                    findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackEvent("Appnext", "Native", "Privacy click", context);
                            nativeAdApi.privacyClicked(nativeAd);
                        }
                    });
                    // The impression is reported only after the icon task starts and the title and
                    // click handlers are in place.
                    nativeAdApi.adImpression(nativeAd);
                }
            });
            nativeAdApi.loadAds(new AppnextAdRequest());

            // Facebook
            FacebookSdk.sdkInitialize(this);
            facebookLogger = AppEventsLogger.newLogger(this);
            AppEventsLogger.activateApp(this);

            // Analytics
            analytics = GoogleAnalytics.getInstance(this);
            // Batched hits are dispatched every 1800 s, which is 30 minutes.
            analytics.setLocalDispatchPeriod(1800);
            tracker = analytics.newTracker(getResources().getString(R.string.g_analytics));
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);

            registerGcm();

            // Mixpanel
            mixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel));
        }

        // Button bar //
        urlField = findViewById(R.id.text_url);
        ImageButton goButton = findViewById(R.id.btn_go);
        ImageButton backButton = findViewById(R.id.btn_back);
        ImageButton forwardButton = findViewById(R.id.btn_forward);
        ImageButton homeButton = findViewById(R.id.btn_home);
        ImageButton refreshButton = findViewById(R.id.btn_refresh);
        ImageButton stopButton = findViewById(R.id.btn_stop);
        TextView labelOverlay = findViewById(R.id.label_overlay);
        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        goButton.setOnClickListener(searchListener);
        backButton.setOnClickListener(backListener);
        forwardButton.setOnClickListener(forwardListener);
        homeButton.setOnClickListener(homeListener);
        refreshButton.setOnClickListener(refreshListener);
        stopButton.setOnClickListener(stopListener);
        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on ACTION_DOWN only, so one Enter press searches once rather than on both
                // down and up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });
        labelOverlay.setVisibility(View.INVISIBLE);

        // WebView //
        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setSupportMultipleWindows(false);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                result.cancel();
                return true;
            }

        });

        DownloadWebViewClient webViewClient = new DownloadWebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every navigation start, including redirects, overwrites the URL field and resets
                // the progress bar to 0.
                webView.requestFocus();
                urlField.setText(url);
                labelOverlay.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                labelOverlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.contains(decryptRc4(getEncodedText(6)))) {
                    return new WebResourceResponse("text/plain", "UTF-8", null);
                } else return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overrideUrl = false;

                if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);
                    // MailTo fields can be null, so they fall back to "" to keep the intent extras
                    // non-null.
                    String to = mailTo.getTo() != null ? mailTo.getTo() : "";
                    String subject = mailTo.getSubject() != null ? mailTo.getSubject() : "";
                    String body = mailTo.getBody() != null ? mailTo.getBody() : "";

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, body);
                    i.setType("message/rfc822");
                    startActivity(Intent.createChooser(i, "Send email using:"));
                    overrideUrl = true;
                }

                if (url.startsWith("tel:")) {
                    Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(tel);
                    overrideUrl = true;
                }

                if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                    Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(sms);
                    overrideUrl = true;
                }

                if (url.startsWith("map:")) {
                    // Strips the 4-character "map:" prefix. "map:Paris" is sent as a maps query
                    // for "Paris".
                    url = url.substring(4);
                    Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + url));
                    startActivity(map);
                    overrideUrl = true;
                }

                if (url.contains(decryptRc4(getEncodedText(7)))) {
                    overrideUrl = true;
                }

                if (!overrideUrl && !url.startsWith("http")) {
                    Toast.makeText(MainActivity.this, "Unhandled URL scheme: " + url, Toast.LENGTH_SHORT).show();
                    overrideUrl = true;
                }
                // Every followed http(s) link counts toward the interstitial schedule in
                // showInterstitialIfDue.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    showInterstitialIfDue();
                }

                final String uri = url;
                // Request Permission
                if (isMediaUrl(uri)) {
                    overrideUrl = true;
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            // Granted
                            trackEvent("Permission", "Action", "Granted", context);
                            showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.init_desc)), "SHORT");

                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
                            // The file name is everything after the last '/'. For example,
                            // ".../a/song.mp3" gives "song.mp3", and a URL ending in '/' gives "".
                            int index = uri.lastIndexOf('/') + 1;
                            String fileName = uri.substring(index, uri.length());

                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            downloadManager.enqueue(request);
                        }

                        @Override
                        public void onDenied(String permission) {
                            // Denied
                            trackEvent("Permission", "Action", "Denied", context);
                            Toast.makeText(MainActivity.this, String.valueOf(getResources().getText(R.string.no_permission)), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return overrideUrl;
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(webViewClient);


        // Home menu
        starsButton = findViewById(R.id.app_stars);
        starsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Home menu", "Action", "Rate stars", context);
                Toast toast = Toast.makeText(activity, activity.getString(R.string.rate_vote), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(in);
            }
        });
        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Home menu", "Action", "Share", context);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_body) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }

    /**
     * Left empty, so this callback has no effect.
     */
    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {
        trackEvent("Calldorado", "Load", "Ok", context);
    }

    @Override
    public void onLoadingError(String error) {
        trackEvent("Calldorado", "Load", "Error: " + error, context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void updateSuggestions() {

        // Suggestions come from a HashSet, so their order is not the order in which they were
        // entered.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, searchHistory.toArray(new String[searchHistory.size()]));

        AutoCompleteTextView editTextView = findViewById(R.id.text_url);
        editTextView.setAdapter(adapter);

    }

    /**
     * Duplicates are skipped, so the adapter is rebuilt only when the set actually grows.
     */
    private void addToHistory(String text) {

        if (!searchHistory.contains(text)) {

            searchHistory.add(text);
            updateSuggestions();

        }

    }

    /**
     * Called from both onStop and onDestroy, so history added before either one is persisted.
     * apply() writes asynchronously.
     */
    private void saveHistory() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("SearchHistory", searchHistory);
        editor.apply();
    }

    final void search() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The raw text goes into history before the connectivity check and before any scheme is
        // added, so it is stored even offline.
        addToHistory(urlField.getText().toString());

        if (isConnected(this)) {
            findViewById(R.id.welcome_screen).setVisibility(View.INVISIBLE);
            findViewById(R.id.web_view).setVisibility(View.VISIBLE);
            String url = urlField.getText().toString();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                String comprobar = url.split("\\.")[0];
                if (url.equals(comprobar)) {
                    trackEvent("Navegador", "Buscar", url, context);
                    url = getSearchUrl(context) + url;
                } else {
                    trackEvent("Navegador", "Navegar", url, context);
                    url = "http://" + url;
                }
            }
            webView.loadUrl(url);
        } else {
            showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.no_internet)), "LONG");
        }
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }

    }

    private void goHome() {
        if (isConnected(this)) {
            findViewById(R.id.welcome_screen).setVisibility(View.INVISIBLE);
            findViewById(R.id.web_view).setVisibility(View.VISIBLE);
            // Hides the welcome screen first so the loaded home page is visible.
            webView.loadUrl(getHomeUrl(this));
        } else {
            showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.no_internet)), "LONG");
        }
    }

    private void reload() {
        if (isConnected(this)) {
            webView.reload();
        } else {
            showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.no_internet)), "SHORT");
        }
    }

    private void stopLoading() {
        webView.stopLoading();
        // Clearing the field leaves the WebView on its current page; only loading stops.
        urlField.setText("");
    }

    @Override
    public void onBackPressed() {
        // Back moves through WebView history first. The exit dialog appears only when there is no
        // page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Dialog
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.exit, null);
            Button yes = layout.findViewById(R.id.yes);
            Button more = layout.findViewById(R.id.more);
            Button no = layout.findViewById(R.id.no);

            dialog.setContentView(layout);
            dialog.show();
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    trackEvent("Exit", "Action", "Yes", context);
                    // Set once the user chooses Yes. Every ad close or error callback checks this
                    // flag to finish and exit the process.
                    exitPending = true;
                    // The exit interstitial needs the resource to be exactly "1", a connection and
                    // the ads set up at launch. Otherwise the activity finishes at once. When the
                    // ad runs, its callbacks end the app.
                    if (getString(R.string.exit_inter).equals("1") && isConnected(MainActivity.this) && interstitial != null) {
                        showAd(1);
                    } else finish();
                }
            });

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackEvent("Exit", "Action", "More", context);
                    dialog.dismiss();
                    trackEvent("Exit menu", "Button", "More", context);
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse(MainActivity.this.getString(R.string.exit_url)));
                    startActivity(in);
                    finish();
                }
            });

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackEvent("Exit", "Action", "No", context);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Static so other classes can log. It sends nothing unless online and tracker was created in
     * onCreate. The label is used as both key and value in the Facebook and Mixpanel payloads.
     */
    public static void trackEvent(String category, String action, String label, Context context) {
        if (isConnected(context) && tracker != null) {
            // Google Analytics
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            // Facebook Analytics
            Bundle b = new Bundle();
            b.putString("Category", category);
            b.putString("Action", action);
            // The key is the label itself. For example, label "Share" produces the entry
            // Share=Share.
            b.putString(label, label);
            facebookLogger.logEvent("Track", b);
            // Mixpanel
            try {
                JSONObject obj = new JSONObject();
                obj.put("Category", category);
                obj.put("Action", action);
                obj.put(label, label);
                mixpanel.track("Track", obj);
            } catch (JSONException e) {
                // Do nothing
            }
        }
    }

    public void showInterstitialIfDue() {
        // Both resources must parse as integers, or Integer.valueOf throws. next_inter must be
        // non-zero for the modulo.
        int TIMES = Integer.valueOf(getString(R.string.next_inter));
        int START = Integer.valueOf(getString(R.string.first_inter));
        // The counter starts at 1 and rises on each http(s) navigation. With START=1 and TIMES=3,
        // call 1 shows type 1, and calls 4, 7, 10… show a random type.
        if (interstitialCounter == START) {
            showAd(1);
        } else if ((interstitialCounter - START) % TIMES == 0) {
            showAd(randomInRange(1,2));
        }
        interstitialCounter++;
    }

    /**
     * Chartboost delegates
     */
    public ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {

        // Called when an interstitial has failed to load.
        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            trackEvent("Chartboost", "Interstitial", "Error: " + error.name(), context);
            // Once set, the lifecycle methods stop forwarding to Chartboost for the rest of this
            // activity.
            chartboostFailed = true;
            if (exitPending) {
                finish();
                // During the exit flow, an ad that fails or closes ends the process, not just the
                // activity.
                System.exit(0);
            }
        }

        // Called after an interstitial has been dismissed.
        @Override public void didDismissInterstitial(String location) {
            trackEvent("Chartboost", "Interstitial", "Closed", context);
            if (exitPending) {
                finish();
                System.exit(0);
            }
        }

        // Called after an interstitial has been closed.
        @Override public void didCloseInterstitial(String location) {
            if (exitPending) {
                finish();
                System.exit(0);
            }
        }

        // Called after an interstitial has been clicked.
        @Override public void didClickInterstitial(String location) {
            trackEvent("Chartboost", "Interstitial", "Click", context);
        }
    };

    public void showChartboostInterstitial() {
        // Always uses the "Home" location that onCreate caches.
        Chartboost.showInterstitial("Home");
    }

    public void showAppnextInterstitial() {
        // Shows only an ad that has already loaded; otherwise this call displays nothing, and
        // during exit the activity finishes at once.
        if (interstitial.isAdLoaded()) {
            interstitial.showAd();
        } else if (exitPending) finish();

        // The callbacks are registered again on each call and replace the previous ones.
        interstitial.setOnAdClickedCallback(new OnAdClicked() {
            @Override
            public void adClicked() {
                trackEvent("Appnext", "Interstitial", "Click", MainActivity.this.context);
            }
        });
        interstitial.setOnAdClosedCallback(new OnAdClosed() {
            @Override
            public void onAdClosed() {
                trackEvent("Appnext", "Interstitial", "Closed", MainActivity.this.context);
                if (exitPending) {
                    finish();
                    System.exit(0);
                }
            }
        });
        interstitial.setOnAdErrorCallback(new OnAdError() {
            @Override
            public void adError(String error) {
                trackEvent("Appnext", "Interstitial", "Error: " + error, MainActivity.this.context);
                // After this, showAd sends types 1 and 2 to Chartboost instead.
                appnextFailed = true;
                if (exitPending) {
                    finish();
                    System.exit(0);
                }
            }
        });
    }

    public void showAd(int type) {
        if (isConnected(activity) && interstitial != null) {
            // Cases 1 and 2 take the same path: Appnext until it has reported an error, then
            // Chartboost. Any other value always tries Appnext.
            switch (type) {
                case 1:
                    if (!appnextFailed) {
                        showAppnextInterstitial();
                    } else showChartboostInterstitial();
                    break;
                case 2:
                    if (!appnextFailed) {
                        showAppnextInterstitial();
                    } else showChartboostInterstitial();
                    break;
                default:
                    showAppnextInterstitial();
                    break;
            }
        }
    }

    // Returns true if Google Play Services are available
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    // Obtains a registration ID then registers this device
    // Will not do anything if Google Play Services are not installed or up to date
    private void registerGcm() {
        // Both registration steps run only when Play Services reports SUCCESS.
        if (isPlayServicesAvailable()) {
            GcmRegistrar gcmRegistrar = GcmRegistrar.getInstance(context);
            gcmRegistrar.register(new RegistrationCallback() {
                @Override
                public void onSuccess(String regId) {
                    // Two stages: a registration id from GcmRegistrar, then that id sent to the
                    // app server. A null or empty id stops here and is logged as "Empty".
                    if (regId != null && !regId.isEmpty()) {
                        RegistrationClient registrationClient = RegistrationClient.getInstance(context);
                        registrationClient.register(regId, new RegistrationCallback() {
                            @Override
                            public void onSuccess(String response) {
                                trackEvent("Register GCM", "Ok", response, context);
                            }

                            @Override
                            public void onError(String error) {
                                trackEvent("Register GCM", "Fail", error, context);
                            }
                        });
                    } else {
                        trackEvent("Register GCM", "Fail", "Empty", context);
                    }
                }

                @Override
                public void onError(String error) {
                    trackEvent("Register GCM", "Fail", error, context);
                }
            });
        }
    }

    public void createShortcut() {
        SharedPreferences prefs = getSharedPreferences("Browser", MODE_PRIVATE);
        int notInstall1 = prefs.getInt("esPosible", 0);
        int notInstall2 = prefs.getInt("esFactible", 0);
        // Runs only on the first visit. It needs both stored flags at 0 and both availability
        // checks returning 0.
        if (notInstall1 == 0 && notInstall2 == 0 && isPosibleAvailable(this) == 0 && isFactibleAvailable(this) == 0) {
            Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server) + "m"));
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, resultIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_next_download));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_int));
            // Asks the launcher not to add a second copy if one with the same name and intent
            // already exists.
            shortcutIntent.putExtra("duplicate", false); // Just create once
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(shortcutIntent);
            trackEvent("Icon", "Installed", "True", context);
        }
    }

    /*
     * LifeCycle
     */
    @Override
    public void onStart() {
        super.onStart();
        // Chartboost lifecycle calls mirror the onCreate setup. They are skipped offline or after
        // a load failure.
        if (isConnected(this) && !chartboostFailed) {
            Chartboost.onStart(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isConnected(this)) {
            if (!chartboostFailed) {
                Chartboost.onResume(this);
            }
        }
        // Resumed whether or not the app is online, since the timers may have paused online.
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    public void onPause() {
        // Facebook deactivation runs on every pause, whether or not the app is online.
        AppEventsLogger.deactivateApp(this);
        if (isConnected(this)) {
            if (!chartboostFailed) {
                Chartboost.onPause(this);
            }
            webView.onPause();
            // pauseTimers pauses JavaScript timers for all WebViews in the process, not just this
            // one, so onResume has to resume them.
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveHistory();
        if (isConnected(this) && !chartboostFailed) {
            Chartboost.onStop(this);
        }
    }

    @Override
    public void onDestroy() {
        AppEventsLogger.deactivateApp(this);
        saveHistory();
        if (isConnected(this)) {
            if (!chartboostFailed) {
                Chartboost.onDestroy(this);
            }
            // Ad teardown happens before webView.destroy(), and both happen before
            // super.onDestroy().
            if (nativeAdApi != null) nativeAdApi.finish();
        }
        webView.destroy();
        super.onDestroy();
    }

    class DownloadWebViewClient extends WebViewClient implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    trackEvent("Permission", "Action", "Granted", context);
                    showSnackbar(MainActivity.this.context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.init_desc)), "SHORT");
                    // The request is built before the URL check, but it is enqueued only if
                    // java.net.URL accepts the string. A malformed URL is only printed.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    try {
                        // Throws if the URL is malformed
                        new URL(url);
                        int index = url.lastIndexOf('/') + 1;
                        String fileName = url.substring(index, url.length());

                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDenied(String permission) {
                    // Denied
                    trackEvent("Permission", "Action", "Denied", context);
                    // The denial text here is a literal, while the media path in
                    // shouldOverrideUrlLoading uses R.string.no_permission.
                    Toast.makeText(MainActivity.this, "Sorry, we need the Storage Permission to do that", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
