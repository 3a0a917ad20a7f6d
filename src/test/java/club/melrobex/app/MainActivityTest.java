/*
 * Tests MainActivity as the WebView host of the web app. It covers the plugins and user-agent
 * suffix that its Capacitor bridge gets, removal of the loading overlay, which deep links it
 * loads, and back handling. It also covers the rate prompt by launch count, the reload after
 * notifications are read, offline routing, the page's JavaScript interface and downloads. Before
 * each test, phone() prepares the host and marks onboarding as done, and open() forces the
 * component to MainActivity so tests pass only an action and data. Tests that inspect started
 * activities drain the queue first, so an activity started while opening is not taken for the one
 * under test.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import club.melrobex.host.Host;
import club.melrobex.host.ShadowServiceWorkerController;
import club.melrobex.stubs.ClubServer;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file that holds the onboarding flag and the launch count.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("melrobex", Context.MODE_PRIVATE);

    @Before
    public void phone() {
        Host.preparePhone(true);
        prefs.edit().putBoolean("onboarding_completed", true).commit();
    }

    private MainActivity open(Intent intent) {
        // setClass replaces any component but keeps the action and data of a deep-link intent.
        return (MainActivity) Host.start(intent.setClass(app, MainActivity.class));
    }

    private static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bridgeHasTheFourPluginsAndTheUserAgentSuffixOnce() {
        MainActivity a = open(new Intent());
        // Each of the four plugin names must resolve on the bridge.
        for (String plugin : new String[] {"VolleyCalendar", "ActivityBridge", "AppIcon", "Stream"}) {
            assertNotNull(plugin, a.getBridge().getPlugin(plugin));
        }
        String ua = web(a).getSettings().getUserAgentString();
        assertTrue(ua, ua.endsWith(" MelroBexApp"));
        // endsWith shows the suffix is present, and equal first and last indexes show it occurs
        // only once.
        assertEquals(ua.indexOf("MelroBexApp"), ua.lastIndexOf("MelroBexApp"));
    }

    @Test
    public void preloaderIsRemovedOnceThePageHasLoaded() throws Exception {
        MainActivity a = open(new Intent());
        // Right after start, what Host.describe reports for the activity includes the loading
        // text.
        assertTrue(Host.describe(a).contains("Идет загрузка"));
        WebView wv = web(a);
        // As BridgeWebViewClient.onPageFinished does at progress 100 (Robolectric's WebView stays at 0).
        Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
        // getWebViewListeners is private on Bridge, so reflection is used to fire onPageLoaded on
        // every registered listener.
        listeners.setAccessible(true);
        for (Object l : (List<?>) listeners.invoke(a.getBridge())) ((WebViewListener) l).onPageLoaded(wv);
        Host.advance(1000); // well before the 5 s fallback
        assertFalse(Host.describe(a).contains("Идет загрузка"));
        // After the load, the activity has evaluated script that names showOfflineScreen.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("showOfflineScreen"));
    }

    @Test
    public void deepLinkLoadsOnlyHttpsLinksToTheTrustedHost() {
        MainActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://teamsport.example/events/7")));
        assertEquals("https://teamsport.example/events/7", shadowOf(web(a)).getLastLoadedUrl());
        // Three links are rejected: plain http, a host that only ends with the trusted name
        // without a dot before it, and a different host. After each one, the last loaded URL is
        // still the first link.
        for (String link : new String[] {"http://teamsport.example/a", "https://xteamsport.example/a",
                "https://evil.example/a"}) {
            a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(link, "https://teamsport.example/events/7", shadowOf(web(a)).getLastLoadedUrl());
        }
        // A subdomain of the trusted host is accepted and loaded.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.teamsport.example/b")));
        assertEquals("https://m.teamsport.example/b", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryThenWarnsThenFinishes() {
        MainActivity a = open(new Intent());
        // When there is history, back calls goBack once and shows no toast.
        shadowOf(web(a)).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(web(a)).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        // With no history, the first back press only warns with a toast. The second press, with no
        // time advanced in between, finishes the activity.
        assertEquals(a.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Counts every dialog shown so far in the test whose window holds the rate question text. The
     * count therefore adds up across opens.
     */
    private static int ratePrompts() {
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(found, "Вам нравится MelroBex?",
                    View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) shown++;
        }
        return shown;
    }

    @Test
    public void ratePromptShowsOnTheFifthLaunchOnly() {
        // With three launches stored, the first open here gives no prompt and the second shows it.
        // The third adds no further prompt, so the count stays at one.
        prefs.edit().putInt("launch_count", 3).commit();
        open(new Intent());
        assertEquals(0, ratePrompts());
        open(new Intent());
        assertEquals(1, ratePrompts());
        open(new Intent());
        assertEquals(1, ratePrompts());
    }

    @Test
    public void readingAllNotificationsReloadsThePageOnceFocusReturns() throws Exception {
        try (ClubServer server = ClubServer.start()) {
            server.login();
            MainActivity a = open(new Intent());
            while (nextStarted() != null) { }
            ((MainActivity.MelroBexBridge) shadowOf(web(a)).getJavascriptInterface("MelroBex")).openNotifications();
            // Runs the work the call queued on the main looper, so startNext can take the
            // notifications screen it started.
            ShadowLooper.idleMainLooper();
            NotificationsActivity screen = (NotificationsActivity) Host.startNext();
            // Waits until the screen hides its progress bar before the menu action is performed.
            ClubServer.waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            // Records the main WebView's reload count before the toolbar menu item with id 1 is
            // performed.
            int reloads = shadowOf(web(a)).getReloadInvocations();
            ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
            // The badge is refreshed once the server has taken the change.
            ClubServer.waitFor(() -> shadowOf(web(a)).getLastEvaluatedJavascript().contains("unread-count"));
            screen.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(screen.isFinishing());
            // Two focus gains 400 ms apart, after the screen has closed, must add exactly one
            // reload, giving reloads + 1.
            a.onWindowFocusChanged(true);
            Host.advance(400);
            a.onWindowFocusChanged(true);
            Host.advance(400);
            assertEquals(reloads + 1, shadowOf(web(a)).getReloadInvocations());
        }
    }

    @Test
    public void offlineAtStartOpensTheOfflineScreenInstead() {
        // When offline before opening, MainActivity finishes at once and starts OfflineActivity.
        // getBooleanExtra defaults to false, so mid_session is either false or absent.
        Host.setOnline(false);
        MainActivity a = open(new Intent());
        assertTrue(a.isFinishing());
        Intent next = nextStarted();
        assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("mid_session", false));
    }

    @Test
    public void lostNetworkOpensOneMidSessionOfflineScreen() {
        MainActivity a = open(new Intent());
        while (nextStarted() != null) { }
        Host.setOnline(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the host state and the shadow's active network are set to offline before the
        // connectivity broadcasts.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast is sent twice, so the test can check that a repeated report does not open
        // a second screen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.advance(0);
        Intent next = nextStarted();
        assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
        // mid_session true marks a screen opened during a session rather than at start.
        assertTrue(next.getBooleanExtra("mid_session", false));
        // The page's own offline check reports the same outage: no second screen.
        ((MainActivity.MelroBexBridge) shadowOf(web(a)).getJavascriptInterface("MelroBex")).showOfflineScreen();
        // Only one intent was taken off the queue, so this null also shows that the second
        // broadcast started no second screen.
        assertNull(nextStarted());
    }

    @Test
    public void pageOpensTheNotificationsScreen() {
        MainActivity a = open(new Intent());
        while (nextStarted() != null) { }
        ((MainActivity.MelroBexBridge) shadowOf(web(a)).getJavascriptInterface("MelroBex")).openNotifications();
        // Called from the page, openNotifications starts NotificationsActivity.
        assertEquals(NotificationsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void webDownloadIsEnqueuedWithThePageCookieAndUserAgent() {
        MainActivity a = open(new Intent());
        String url = "https://teamsport.example/files/report.pdf";
        // The cookie stored for the file's URL must reach the download request as a Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc");
        shadowOf(web(a)).getDownloadListener().onDownloadStart(url, "TestUA/1 MelroBexApp",
                "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued, and it carries the user agent passed to the listener.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.toString(), headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.toString(), headers.contains(Pair.create("User-Agent", "TestUA/1 MelroBexApp")));
        assertEquals("Скачивание началось…", ShadowToast.getTextOfLatestToast());

        // A file the page made itself is not a URL DownloadManager can fetch.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("blob:https://teamsport.example/5f2c",
                "TestUA/1 MelroBexApp", "attachment; filename=table.csv", "text/csv", 10);
        // The blob URL adds no request, so the count stays at one, and an error toast is shown
        // instead.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("Этот файл нельзя скачать", ShadowToast.getTextOfLatestToast());
    }
}
