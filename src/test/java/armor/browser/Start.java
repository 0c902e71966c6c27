/*
 * Starts the app once the way a user would, types an optional address into the field, and then
 * dumps what the app shows for a person to inspect. After setup and the optional Go, it idles the
 * main looper in 30 rounds of 100 ms, about three seconds, so replies from other threads can land
 * before anything is read. The output order is the loaded URL, the alert dialogs still showing,
 * the last toast, the snackbar, the broadcasts, the analytics hits, and then the screen image.
 */
package armor.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: Robolectric hosts MainActivity as a launcher starts it, with the stand-in
 * server up (the build starts stubs/server.py). The address in -Durl is typed into the URL field and
 * Go pressed. It prints what the app shows and saves the screen to target/screen.png.
 * mvn -q test -Dtest=Start -Durl=example.com
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An install grants the manifest's normal permissions.
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no -Durl the field is left alone, and the output shows the start screen as the
        // launch leaves it.
        String url = System.getProperty("url");
        if (url != null) {
            // A tap on the field focuses it; Robolectric's activity learns its focus from the host.
            activity.urlField.requestFocus();
            shadowOf(activity).setCurrentFocus(activity.urlField);
            activity.urlField.setText(url);
            activity.findViewById(R.id.btn_go).performClick();
        }
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dismissed dialogs, so isShowing keeps only those still
            // on screen.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        System.out.println("Snackbar: " + (snackbar == null ? null : ((TextView) snackbar).getText()));
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("Broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            System.out.println("Event: " + item.msg);
        }
        View screen = activity.getWindow().getDecorView();
        // setup made the activity visible, so the decor view has been laid out with a non-zero
        // size, which createBitmap requires. The class's NATIVE graphics mode is what lets draw
        // fill the bitmap with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project folder during a
        // Maven test run, where target/ already exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
