/*
 * Checks that sessions saved through one PendingSessionStore are read back by a new store over the
 * same preferences, and that markUploaded removes a session from what later stores load.
 */
package club.melrobex.app.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PendingSessionStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savedSessionsSurviveANewStoreUntilUploaded() throws Exception {
        PendingSessionStore store = new PendingSessionStore(app);
        store.save(new PendingSession("B", 2_000L, 3_000L, new JSONArray("[[1.5,120]]"),
                new JSONArray("[{\"h\":40}]"), 900, 55.5, 17));
        store.save(new PendingSession("A", 1_000L, 1_500L, new JSONArray(), new JSONArray(), 0, 0.0, null));
        // A second save under the same localId replaces the first, so the load below finds
        // startedAt 500 and 3 steps rather than 1000 and 0.
        store.save(new PendingSession("A", 500L, 1_500L, new JSONArray(), new JSONArray(), 3, 0.0, null));
        // A record that no longer parses is skipped.
        app.getSharedPreferences("wear_pending_sessions", Context.MODE_PRIVATE).edit()
                .putString("broken", "{").commit();

        // A fresh store must read from the preferences. Two records are left because the broken
        // entry and the older A are not returned.
        List<PendingSession> all = new PendingSessionStore(app).loadAll();
        assertEquals(2, all.size());
        // A comes first although B was saved first.
        PendingSession a = all.get(0), b = all.get(1);
        assertEquals("A", a.getLocalId());
        assertEquals(500L, a.getStartedAt());
        assertEquals(3, a.getSteps());
        assertNull(a.getOccurrenceId());
        assertEquals("B", b.getLocalId());
        assertEquals(3_000L, b.getStoppedAt());
        assertEquals("[[1.5,120]]", b.getHrSamples().toString());
        assertEquals("[{\"h\":40}]", b.getJumps().toString());
        assertEquals(900, b.getSteps());
        assertEquals(55.5, b.getActiveEnergyKcal(), 0);
        assertEquals(Integer.valueOf(17), b.getOccurrenceId());

        store.markUploaded("A");
        // A fresh store again, so the removal must have reached the preferences.
        all = new PendingSessionStore(app).loadAll();
        assertEquals(1, all.size());
        assertEquals("B", all.get(0).getLocalId());
    }
}
