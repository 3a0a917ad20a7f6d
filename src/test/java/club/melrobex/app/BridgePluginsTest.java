/*
 * Calls the VolleyCalendar and AppIcon plugins through Host.callPlugin on a running MainActivity's
 * bridge WebView, the same way page script calls them. Each test checks both the JSON answer and
 * its side effect: either a calendar insert intent or the enabled state of launcher components.
 * startMain opens the activity before each test and empties the started-activity queue, so
 * nextStarted returns only what a plugin call started.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.webkit.WebView;

import club.melrobex.host.Host;
import club.melrobex.host.ShadowServiceWorkerController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** VolleyCalendar and AppIcon called through MainActivity's bridge, as the page's JS calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class BridgePluginsTest {
    /**
     * Both fields are set in startMain before each test. web is the bridge WebView that every
     * plugin call goes through.
     */
    private Context app;
    private WebView web;

    @Before
    public void startMain() {
        app = RuntimeEnvironment.getApplication();
        Host.preparePhone(true);
        app.getSharedPreferences("melrobex", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_completed", true).commit();
        MainActivity main = (MainActivity) Host.start(new Intent(app, MainActivity.class));
        web = main.getBridge().getWebView();
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        // Pops intents until null, dropping whatever MainActivity started while opening. A later
        // null from nextStarted therefore means the plugin started nothing.
        while (sa.getNextStartedActivity() != null) { }
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void addEventOpensCalendarInsertWithTimes() throws Exception {
        // The start has a +03:00 offset and the end has a fractional second in UTC, so both zone
        // handling and milliseconds are checked.
        JSONObject answer = Host.callPlugin(web, "VolleyCalendar", "addEvent", new JSONObject()
                .put("title", "Игра").put("location", "Зал 2")
                .put("startDate", "2024-05-01T10:00:00+03:00")
                .put("endDate", "2024-05-01T12:30:00.500Z"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        Intent insert = nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Игра", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Зал 2", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // 10:00 at +03:00 is 07:00 UTC, which is 1714546800000 ms since the epoch.
        assertEquals(1714546800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // 12:30:00.500 UTC is 5 h 30 min 0.5 s after the start, so 1714546800000 + 19800500 =
        // 1714566600500, and the .500 fraction is kept.
        assertEquals(1714566600500L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // No end (and no title): two hours after the start, default title.
        Host.callPlugin(web, "VolleyCalendar", "addEvent",
                new JSONObject().put("startDate", "2024-05-01T10:00:00.250+03:00"));
        insert = nextStarted();
        assertEquals("Волейбол", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The .250 start gives 1714546800250. With no end the plugin adds two hours (7200000 ms),
        // giving 1714554000250.
        assertEquals(1714546800250L + 7_200_000L,
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void addEventRejectsBadStartDate() throws Exception {
        JSONObject answer = Host.callPlugin(web, "VolleyCalendar", "addEvent",
                new JSONObject().put("startDate", "01.05.2024 10:00"));
        // A dotted, day-first date fails with success false and a message under error, and no
        // intent is started.
        assertFalse(answer.getBoolean("success"));
        assertEquals("Invalid startDate format", answer.getJSONObject("error").getString("message"));
        assertNull(nextStarted());
    }

    /**
     * Reads the enabled setting of one of this package's components. It is DEFAULT while never
     * changed, otherwise ENABLED or DISABLED as last set.
     */
    private int state(String cls) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, cls));
    }

    /**
     * Returns the name that getIcon reports, taken from the data object of its answer.
     */
    private String icon() throws Exception {
        return Host.callPlugin(web, "AppIcon", "getIcon", new JSONObject())
                .getJSONObject("data").getString("name");
    }

    @Test
    public void setIconEnablesOneAliasAndGetIconReadsIt() throws Exception {
        // Before any setIcon call, the reported icon is default.
        assertEquals("default", icon());
        assertTrue(Host.callPlugin(web, "AppIcon", "setIcon", new JSONObject().put("name", "12"))
                .getBoolean("success"));
        assertEquals("12", icon());
        // After choosing 12, SplashActivity and aliases 1 to 11 are all disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("club.melrobex.app.SplashActivity"));
        for (int i = 1; i <= 11; i++) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("club.melrobex.app.AppIconAlias" + i));
        }

        // 13 is refused with success false, and the stored choice stays at 12.
        JSONObject bad = Host.callPlugin(web, "AppIcon", "setIcon", new JSONObject().put("name", "13"));
        assertFalse(bad.getBoolean("success"));
        assertEquals("12", icon());

        Host.callPlugin(web, "AppIcon", "setIcon", new JSONObject().put("name", "default"));
        assertEquals("default", icon());
        // Going back to default returns SplashActivity to DEFAULT, its manifest setting rather
        // than ENABLED, and disables alias 12 again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("club.melrobex.app.SplashActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("club.melrobex.app.AppIconAlias12"));
    }
}
