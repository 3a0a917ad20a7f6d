package club.melrobex.app.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import club.melrobex.app.MainActivity;
import club.melrobex.host.Host;
import club.melrobex.host.ShadowServiceWorkerController;
import club.melrobex.stubs.ClubServer;
import com.google.android.gms.wearable.MessageEvent;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The watch's messages, delivered to WearMessageService as Play services does, uploaded to the club stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class WearMessageServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ClubServer server;
    private WearMessageService service;

    @Before
    public void setUp() throws Exception {
        // WearApiClient is a process-wide singleton; each test is a new process.
        java.lang.reflect.Field instance = WearApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next use build a fresh client, so state held by an
        // earlier test's client does not carry over.
        instance.set(null, null);
        server = ClubServer.start();
        // Login must come first, because the activity endpoints answer 401 without the session
        // cookie.
        server.login();
        service = Robolectric.buildService(WearMessageService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // Null when setUp failed before start returned.
        if (server != null) server.close();
    }

    private void watch(String path, String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Calls the service directly on the test thread with a minimal MessageEvent whose request
        // id and source node are fixed.
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public String getSourceNodeId() { return "watch-node"; }
            public byte[] getData() { return data; }
        });
    }

    private void recordSession() {
        // The server numbers sessions from 1, so the first session created here has id 1.
        watch("/melrobex/start", "{\"t0\":1700000000.5}");
        // The watch sends its data once the phone has the session (earlier data is dropped).
        ClubServer.waitFor(() -> ShadowLog.getLogsForTag("WearApiClient").stream()
                .anyMatch(log -> log.msg.startsWith("Session created: 1")));
        // Two samples and one jump, which the server counts and the tests compare against 2 and 1.
        watch("/melrobex/samples", "{\"samples\":[{\"t\":1.0,\"bpm\":120},{\"t\":2.0,\"bpm\":124}]}");
        watch("/melrobex/jumps", "{\"jumps\":[{\"t\":1.5,\"h\":41}]}");
        // The stop body carries the values later expected in finalize: 120.5 kcal, 900 steps and 3
        // expected jumps.
        watch("/melrobex/stop", "{\"kcal\":120.5,\"steps\":900,\"expected_jumps\":3}");
    }

    @Test
    public void watchSessionReachesTheServer() throws Exception {
        // Play services delivers the watch's messages to the service the manifest declares for them.
        Intent delivery = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED",
                Uri.parse("wear://watch-node/melrobex/start")).setPackage(app.getPackageName());
        // The manifest must route this action and wear URI to WearMessageService, since the tests
        // below call the service directly.
        assertEquals(WearMessageService.class.getName(),
                app.getPackageManager().resolveService(delivery, 0).serviceInfo.name);
        // Not the watch's own messages: ignored.
        watch("/melrobex/startCommand", "{\"type\":\"startCommand\",\"session_id\":5}");
        // Neither ignored message may reach the server, or the single device, session and samples
        // request checked below would not hold.
        watch("/other/samples", "{\"samples\":[{\"t\":1.0,\"bpm\":99}]}");
        recordSession();
        // Samples, jumps and finalize are sent from the app's threads, so wait until all three are
        // recorded.
        ClubServer.waitFor(() -> server.session(1).has("finalize")
                && server.session(1).optInt("samples") == 2 && server.session(1).optInt("jumps") == 1);

        assertEquals(1, server.devices.size());
        assertEquals(1, server.sessions.size());
        // Both samples went in one request.
        assertEquals(1, server.requests("POST", "/api/activity/sessions/1/samples").size());
        JSONObject finalize = server.session(1).getJSONObject("finalize");
        assertEquals(120.5, finalize.getDouble("active_energy_kcal"), 1e-9);
        assertEquals(900, finalize.getInt("steps"));
        assertEquals(3, finalize.getInt("expected_jump_count"));
        ClubServer.waitFor(() -> new PendingSessionStore(app).loadAll().isEmpty());
    }

    @Test
    public void failedFinalizeStaysPendingUntilMainActivityResumes() throws Exception {
        // Only paths ending in /finalize fail, so creation, samples and jumps still succeed and
        // just the last step gets a 503.
        server.failing = ".*/finalize";
        recordSession();
        ClubServer.waitFor(() -> !server.requests("POST", "/api/activity/sessions/1/finalize").isEmpty());
        assertFalse(server.session(1).has("finalize"));
        // The failed finalize leaves the session saved locally.
        assertEquals(1, new PendingSessionStore(app).loadAll().size());

        server.failing = null;
        Host.preparePhone(true);
        app.getSharedPreferences("melrobex", Context.MODE_PRIVATE).edit().putBoolean("onboarding_completed", true).commit();
        // With the outage over and onboarding marked done, starting MainActivity is what sends the
        // pending session again.
        Host.start(new Intent(app, MainActivity.class));
        // The retry makes a new session 2 rather than finishing session 1.
        ClubServer.waitFor(() -> server.session(2) != null && server.session(2).has("finalize"));

        JSONObject again = server.session(2);
        // The same local_id ties the retry to the first attempt.
        assertEquals(server.session(1).getString("local_id"), again.getString("local_id"));
        assertEquals(2, again.getInt("samples"));
        assertEquals(1, again.getInt("jumps"));
        assertEquals(900, again.getJSONObject("finalize").getInt("steps"));
        ClubServer.waitFor(() -> new PendingSessionStore(app).loadAll().isEmpty());
    }
}
