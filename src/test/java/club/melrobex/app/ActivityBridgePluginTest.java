/*
 * Calls the ActivityBridge plugin through the androidBridge interface of MainActivity's WebView,
 * against an installed HealthConnectService and a local ClubServer. webView prepares an online
 * phone with onboarding done and starts MainActivity for each test. Calls that finish on their own
 * go through Host.callPlugin. Calls that wait for a permission screen or a dialog are split into
 * three steps: send, the user's action, and answer, which finds the reply by callbackId in the
 * last evaluated JavaScript. await polls by running the main looper every 20 ms, up to 500 times.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import club.melrobex.app.wear.WearApiClient;
import club.melrobex.host.Host;
import club.melrobex.host.ShadowServiceWorkerController;
import club.melrobex.stubs.ClubServer;
import club.melrobex.stubs.HealthConnectService;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/** ActivityBridge called as the page calls it: Health Connect (on its stand-in) and watch recording (club stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ActivityBridgePluginTest {
    /**
     * The four read permissions that must all be held; the permission test grants three first and
     * then the fourth.
     */
    private static final String[] READ = {"android.permission.health.READ_EXERCISE",
            "android.permission.health.READ_HEART_RATE", "android.permission.health.READ_STEPS",
            "android.permission.health.READ_ACTIVE_CALORIES_BURNED"};
    /**
     * Source package of the sessions expected in the answer; the app's own package is used once to
     * show that its sessions are left out.
     */
    private static final String OTHER = "com.other.fit";

    /**
     * Four sessions: two from OTHER in the last 7 days, one from the app itself, and one from
     * OTHER 12 days back. Only the two recent OTHER sessions are expected, oldest first.
     */
    @Test
    public void workoutsOfOtherAppsWithSumsOverEachSession() throws Exception {
        HealthConnectService hc = HealthConnectService.install();
        // Truncated to whole seconds so that durations and sample offsets come out as exact
        // integers.
        Instant s1 = Instant.now().minus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        Instant e1 = s1.plusSeconds(1800);
        Instant s2 = s1.plus(1, ChronoUnit.DAYS);
        hc.addExerciseSession(OTHER, 8, s1, e1);
        hc.addExerciseSession(OTHER, 8, s2, s2.plusSeconds(600));
        hc.addExerciseSession("club.melrobex.app", 8, s1.plusSeconds(3600), s1.plusSeconds(4000));
        hc.addExerciseSession(OTHER, 8, s1.minus(10, ChronoUnit.DAYS), e1.minus(10, ChronoUnit.DAYS));
        // The samples 60 s and 90 s after s1 fall inside the first session and come back with t as
        // seconds from its start; the 99 bpm sample one minute after e1 lies outside it.
        hc.addHeartRate(OTHER, s1.plusSeconds(60), s1.plusSeconds(61), Map.of(s1.plusSeconds(60), 120));
        hc.addHeartRate(OTHER, s1.plusSeconds(90), s1.plusSeconds(91), Map.of(s1.plusSeconds(90), 131));
        hc.addHeartRate(OTHER, e1.plusSeconds(60), e1.plusSeconds(61), Map.of(e1.plusSeconds(60), 99));
        // The 1000 and 500 step records inside the first session sum to 1500; the 7000 record
        // starts 10 s after e1 and is not counted.
        hc.addSteps(OTHER, s1, s1.plusSeconds(900), 1000);
        hc.addSteps(OTHER, s1.plusSeconds(900), e1, 500);
        hc.addSteps(OTHER, e1.plusSeconds(10), e1.plusSeconds(900), 7000);
        // The second session has calories only, so it answers 40 kcal, 0 steps and no heart rate.
        hc.addActiveCalories(OTHER, s1, e1, 210.5);
        hc.addActiveCalories(OTHER, s2, s2.plusSeconds(600), 40);

        JSONArray workouts = Host.callPlugin(webView(), "ActivityBridge", "getHealthConnectWorkouts",
                new JSONObject().put("daysBack", 7)).getJSONObject("data").getJSONArray("workouts");

        assertEquals(2, workouts.length());
        JSONObject first = workouts.getJSONObject(0);
        assertEquals(OTHER, first.getString("sourceBundleId"));
        assertEquals(1800, first.getInt("durationSec"));
        assertEquals(1500, first.getInt("steps"));
        assertEquals(210.5, first.getDouble("activeEnergyKcal"), 1e-6);
        assertEquals("[{\"t\":60,\"bpm\":120},{\"t\":90,\"bpm\":131}]", first.getJSONArray("hrSamples").toString());
        JSONObject second = workouts.getJSONObject(1);
        assertEquals(0, second.getInt("steps"));
        assertEquals(40, second.getDouble("activeEnergyKcal"), 1e-6);
        assertEquals(0, second.getJSONArray("hrSamples").length());
    }

    @Test
    public void permissionsAskTheScreenUntilAllFourAreHeld() throws Exception {
        HealthConnectService.install();
        WebView webView = webView();
        // The permission screen is started for result from MainActivity, so its result is
        // delivered through this shadow.
        ShadowActivity main = shadowOf((Activity) webView.getContext());

        // None held: the system screen opens; the user allows only three there.
        String call = send(webView, "requestHealthConnectPermissions", new JSONObject());
        ShadowActivity.IntentForResult screen = await(main::getNextStartedActivityForResult);
        // The built result grants only the listed permissions; three of four is not enough, so
        // granted is false.
        main.receiveResult(screen.intent, Activity.RESULT_OK, HealthConnectService.answerPermissionScreen(
                RuntimeEnvironment.getApplication(), screen.intent, READ[0], READ[1], READ[2]));
        assertFalse(answer(webView, call).getJSONObject("data").getBoolean("granted"));

        // Three held: asked again; now the fourth too.
        call = send(webView, "requestHealthConnectPermissions", new JSONObject());
        screen = await(main::getNextStartedActivityForResult);
        // One permission is still missing, so the screen opens again; granting the fourth makes
        // the answer true.
        main.receiveResult(screen.intent, Activity.RESULT_OK, HealthConnectService.answerPermissionScreen(
                RuntimeEnvironment.getApplication(), screen.intent, READ[3]));
        assertTrue(answer(webView, call).getJSONObject("data").getBoolean("granted"));

        // All four held: granted without the screen.
        assertTrue(Host.callPlugin(webView, "ActivityBridge", "requestHealthConnectPermissions", new JSONObject())
                .getJSONObject("data").getBoolean("granted"));
        assertNull(main.getNextStartedActivityForResult());
    }

    @Test
    public void withoutHealthConnectBothReject() throws Exception {
        // A phone without Health Connect (a stand-in registered by an earlier test stays registered).
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
        WebView webView = webView();
        for (String method : new String[] {"getHealthConnectWorkouts", "requestHealthConnectPermissions"}) {
            JSONObject answer = Host.callPlugin(webView, "ActivityBridge", method, new JSONObject());
            assertEquals("health_connect_unavailable", answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void watchRecordingWithConsentGetsASession() throws Exception {
        try (ClubServer server = server()) {
            // Consent already given on the server, so no dialog step is needed and callPlugin can
            // wait directly.
            server.consent = true;
            JSONObject data = Host.callPlugin(webView(), "ActivityBridge", "startWatchRecording",
                    new JSONObject().put("occurrenceId", 12)).getJSONObject("data");
            // The first session gets id 1 and carries occurrence 12 from the call's occurrenceId.
            assertEquals(1, data.getInt("session_id"));
            assertEquals(12, data.getInt("occurrence_id"));
            assertEquals(12, server.session(1).getInt("occurrence_id"));
            assertEquals(1, server.devices.size());
        }
    }

    @Test
    public void watchRecordingAsksConsentFirst() throws Exception {
        try (ClubServer server = server()) {
            WebView webView = webView();
            // Allowed: consent is posted, then the session made.
            String call = send(webView, "startWatchRecording", new JSONObject().put("occurrenceId", 7));
            // The positive button completes the pending call with session 1 and records consent on
            // the server.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(1, answer(webView, call).getJSONObject("data").getInt("session_id"));
            assertTrue(server.consent);
            assertEquals(7, server.session(1).getInt("occurrence_id"));

            // Declined: rejected, nothing posted.
            server.consent = false;
            call = send(webView, "startWatchRecording", new JSONObject().put("occurrenceId", 8));
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals("consent_declined", answer(webView, call).getJSONObject("error").getString("message"));
            assertFalse(server.consent);
            // Still one session: the declined call created none.
            assertEquals(1, server.sessions.size());

            // No occurrenceId: rejected before any request.
            int requests = server.requests(null, "/").size();
            assertEquals("occurrenceId required", Host.callPlugin(webView, "ActivityBridge", "startWatchRecording",
                    new JSONObject()).getJSONObject("error").getString("message"));
            assertEquals(requests, server.requests(null, "/").size());
        }
    }

    /** The club stand-in, logged in; WearApiClient (a process-wide singleton) as in a new process. */
    private static ClubServer server() throws Exception {
        // Clears WearApiClient's static instance field so that state from an earlier test does not
        // carry over into this server's run.
        Field instance = WearApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ClubServer server = ClubServer.start();
        // Logged in before the test's first call.
        server.login();
        return server;
    }

    private static WebView webView() {
        Host.preparePhone(true);
        // Onboarding is marked complete and MainActivity is started directly; the result is its
        // Capacitor bridge's WebView.
        RuntimeEnvironment.getApplication().getSharedPreferences("melrobex", Context.MODE_PRIVATE)
                .edit().putBoolean("onboarding_completed", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return ((MainActivity) Host.start(intent)).getBridge().getWebView();
    }

    // Calls answered only after the user acts on a screen or dialog are sent and answered in two
    // steps (Host.callPlugin waits for the answer at once).
    private static int calls;

    /**
     * Posts the same message shape as Host.callPlugin but returns the callbackId at once; the
     * bridge prefix keeps these ids apart from Host's host ids.
     */
    private static String send(WebView webView, String method, JSONObject options) throws Exception {
        String id = "bridge" + (++calls);
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
                .put("type", "message").put("callbackId", id).put("pluginId", "ActivityBridge")
                .put("methodName", method).put("options", options).toString());
        return id;
    }

    private static JSONObject answer(WebView webView, String id) throws Exception {
        // Only the latest evaluated script is checked; once it names this id, the text between the
        // first '(' and the last ')' is parsed as the answer.
        String js = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The consent dialog on screen (the update dialog may be shown too). */
    private static AlertDialog dialog() throws Exception {
        // Matched by the consent title, because the update dialog may also be shown; the dialog
        // must be both showing and titled that way.
        String title = RuntimeEnvironment.getApplication().getString(R.string.consent_title);
        return await(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                    return (AlertDialog) shown;
                }
            }
            return null;
        });
    }

    /**
     * Runs the main looper and then checks, returning the first non-null value; 500 rounds with 20
     * ms sleeps wait about 10 s plus looper time before failing.
     */
    private static <T> T await(Callable<T> what) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T value = what.call();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
