/*
 * Checks the update prompt that MainActivity raises from the server's version answer. Each test
 * starts a new ClubServer in setUp, may edit the answer it serves, and then calls launch. launch
 * opens the activity, waits for a new version request and then gives a dialog up to one second to
 * appear. The assertions read the dialog's title, whether it can be cancelled, its buttons, and
 * any activity that a button click starts.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import club.melrobex.host.Host;
import club.melrobex.host.ShadowServiceWorkerController;
import club.melrobex.stubs.ClubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity's update check against the club stand-in, which announces 1.3.0 (minimum 1.1.0); the app is 1.2.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class AppUpdateCheckerTest {
    private ClubServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity so that the version request made on launch has
        // a server to reach.
        server = ClubServer.start();
        Host.preparePhone(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("melrobex", Context.MODE_PRIVATE)
                .edit().putBoolean("onboarding_completed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so each test's server ends with that test.
        server.close();
    }

    /** Opens MainActivity and waits for its version request; then the dialog, if any, for up to 1 s. */
    private AlertDialog launch() {
        int before = server.requests("GET", "/api/app-version?platform=android").size();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ClubServer.waitFor(() -> server.requests("GET", "/api/app-version").size() > before);
        // This is the deadline for the dialog. The wait below ends once a dialog exists or one
        // second has passed, so launch returns null when no dialog is shown.
        long end = System.currentTimeMillis() + 1000;
        ClubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || System.currentTimeMillis() > end);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionOffersUpdateThatCanWait() {
        AlertDialog dialog = launch();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());
        // An update that is only newer can be dismissed.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("Позже", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work queued by the click, then checks that the dialog closed and
        // that no activity was started.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void belowMinimumRequiresUpdateWithNoWayOut() throws Exception {
        // Raising the minimum to 1.2.2 puts the installed 1.2.1 below it, which turns the prompt
        // into a required update.
        server.appVersion.put("min_version", "1.2.2");
        AlertDialog dialog = launch();
        assertEquals("Нужно обновление", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The negative button is hidden and the dialog cannot be cancelled, so the positive button
        // is the only way out.
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://teamsport.example/app/android", open.getDataString());
    }

    @Test
    public void nothingWhenCurrentOrAnswerMalformed() throws Exception {
        server.appVersion.put("latest_version", "1.2.1.0");
        assertNull(launch());
        // 1.4 on its own would be newer, but with no update URL the answer counts as malformed and
        // no dialog appears.
        server.appVersion.put("latest_version", "1.4").remove("update_url");
        assertNull(launch());
        // Each of the two launches made exactly one version request.
        assertEquals(2, server.requests("GET", "/api/app-version").size());
    }
}
