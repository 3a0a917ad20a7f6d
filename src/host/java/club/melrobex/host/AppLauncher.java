package club.melrobex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import club.melrobex.app.MainActivity;
import club.melrobex.app.NotificationsActivity;
import club.melrobex.app.R;
import club.melrobex.stubs.ClubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The start command (scripts/start.sh): launches the app under Robolectric as a phone's launcher
 * does, lets the main looper run, starts each activity the app asks for and prints each screen it
 * reaches, saving a PNG of it under target/screens/. It taps nothing itself. The club's servers are
 * the stand-in in stubs/server (ClubServer). After the fresh install's screens it launches the app
 * again as a returning user (onboarding done, logged in on the site): MainActivity shows the update
 * the server announces, and the page opens the notifications as it does (window.MelroBex).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // Online over Wi-Fi with a WebView package set, before any activity is built, so the first
        // screen sees both.
        Host.preparePhone(true);
        try (ClubServer server = ClubServer.start()) {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // n numbers the screens across both launches and names their PNGs; the first launch
            // starts at 1.
            int n = show(Host.start(launch), 1);
            // commit() writes before it returns, so the second launch reads onboarding as done
            // when it is created.
            RuntimeEnvironment.getApplication().getSharedPreferences("melrobex", Context.MODE_PRIVATE)
                    .edit().putBoolean("onboarding_completed", true).commit();
            server.login();
            // Continues from n so the second launch's PNGs do not overwrite the first launch's.
            show(Host.start(launch), n);
        }
    }

    private static int show(Activity screen, int n) throws Exception {
        for (; screen != null; n++) {
            // Fires what the screen posted for its first 2 s, such as delayed moves to the next
            // screen.
            Host.advance(2000);
            // Waits for what the screen asked the server for: the update check, the first page.
            if (screen instanceof MainActivity) ClubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Looked up on every screen but read only for NotificationsActivity.
            View progress = screen.findViewById(R.id.progress_bar);
            if (screen instanceof NotificationsActivity) ClubServer.waitFor(() -> progress.getVisibility() == View.GONE);
            File png = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
            Host.screenshot(screen.getWindow().getDecorView(), png);
            System.out.println("screen " + n + ": " + Host.describe(screen) + "  (" + png + ")");
            // Relies on the wait above having found a dialog; after saving it, calls what the page
            // calls through window.MelroBex, so the app asks for the notifications screen and
            // startNext picks it up.
            if (screen instanceof MainActivity) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                File dialogPng = new File("target/screens/" + n + "-dialog.png");
                Host.screenshot(dialog.getWindow().getDecorView(), dialogPng);
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
                        + " | " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                        + " | " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "  (" + dialogPng + ")");
                ((MainActivity.MelroBexBridge) shadowOf(((MainActivity) screen).getBridge().getWebView())
                        .getJavascriptInterface("MelroBex")).openNotifications();
            }
            // Null ends the run once the app has asked for no further activity.
            screen = Host.startNext();
        }
        // The next unused screen number.
        return n;
    }
}
