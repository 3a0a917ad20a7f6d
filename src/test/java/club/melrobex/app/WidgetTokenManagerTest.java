/*
 * Checks when MainActivity asks the server for a widget token and stores it under widget_token in
 * the melrobex preferences: after a page load, once while a token is stored, and only when the
 * session is accepted. pageLoads starts MainActivity on its first call and reloads the current URL
 * after that. It then waits until the server has seen at least the given number of token POSTs,
 * plus half a second so extra requests would show. The LoadedWebView shadow makes every loadUrl
 * report a successful load at full progress, so the page-loaded path runs.
 */
package club.melrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The widget token MainActivity fetches from teamsport.example when the page has loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, WidgetTokenManagerTest.LoadedWebView.class})
public class WidgetTokenManagerTest {
    /** A WebView whose every page loads, as an engine reports it (Capacitor's listeners need progress 100). */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The success callbacks run on every loadUrl, including the reloads that pageLoads
            // makes.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    private ClubServer server;
    private SharedPreferences prefs;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = ClubServer.start();
        Host.preparePhone(true);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("melrobex", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("onboarding_completed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** MainActivity loads its page, or the page loads again; then the token requests are awaited. */
    private void pageLoads(int tokenRequests) {
        if (webView == null) {
            webView = ((MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)))
                    .getBridge().getWebView();
        } else {
            // Reloading the same URL runs the page-loaded path again without starting a new
            // activity.
            webView.loadUrl(webView.getUrl());
        }
        // Waits for at least this many requests, not exactly; the half-second wait and later exact
        // counts catch extra ones.
        ClubServer.waitFor(() -> server.requests("POST", "/api/widget/token").size() >= tokenRequests);
        long end = System.currentTimeMillis() + 500;
        ClubServer.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void tokenIsRequestedOnceAndStored() {
        server.login();
        pageLoads(1);
        assertEquals(server.widgetTokens.get(0), prefs.getString("widget_token", null));
        // A second load while a token is stored sends no second request.
        pageLoads(1);
        assertEquals(1, server.requests("POST", "/api/widget/token").size());
    }

    @Test
    public void nothingIsStoredUntilTheSessionIsAccepted() {
        // With no session cookie, no token request is made.
        pageLoads(0);
        assertEquals(0, server.requests("POST", "/api/widget/token").size());
        // An expired session cookie does lead to a request, but the refused answer stores nothing.
        CookieManager.getInstance().setCookie("https://teamsport.example", ClubServer.SESSION_COOKIE + "=expired");
        pageLoads(1);
        assertNull(prefs.getString("widget_token", null));
        server.login();
        // After login the next load makes the second request, and the first token the server
        // issued is stored.
        pageLoads(2);
        assertEquals(server.widgetTokens.get(0), prefs.getString("widget_token", null));
    }
}
