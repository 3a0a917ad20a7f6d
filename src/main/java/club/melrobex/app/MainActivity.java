/*
 * Hosts the web app inside the Capacitor bridge and adds native behaviour around it. onCreate
 * first sends the user to onboarding or to the offline screen when needed, otherwise registers
 * plugins, configures the WebView, installs a download handler, a JS bridge, a page-load listener
 * and a connectivity receiver, and starts an update check. Two flags shared by the receiver
 * callback, the JS bridge and onResume make sure a mid-session offline screen opens once and that
 * the page reloads after returning from it. Deep links are loaded into the WebView only for https
 * URLs on TRUSTED_HOST or its subdomains.
 */
package club.melrobex.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import club.melrobex.app.stream.StreamPlugin;
import club.melrobex.app.wear.PendingSession;
import club.melrobex.app.wear.PendingSessionStore;
import club.melrobex.app.wear.WearApiClient;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Основная {@link BridgeActivity} приложения
 */
public class MainActivity extends BridgeActivity {
    /**
     * Host used both to accept deep links and to read session cookies for the widget token.
     */
    private static final String TRUSTED_HOST = "teamsport.example";
    private static final long EXIT_INTERVAL_MS = 2000;

    /**
     * Holds the WebView weakly so that this static field does not keep a destroyed activity's view
     * alive.
     */
    public static WeakReference<WebView> webViewRef;

    private PreloaderView preloaderView;
    private NetworkReceiver networkReceiver;
    
    /**
     * Time of the last back press that did not navigate back in the WebView; 0 means there was
     * none yet.
     */
    private long lastBackPressTime = 0;

    /**
     * Флаг: уже показан offline-экран (защищает от дубликатов)
     */
    volatile boolean isOfflineScreenShown = false;

    /**
     * Флаг: нужно перезагрузить WebView при возврате (только после mid-session offline)
     */
    boolean shouldReloadOnResume = false;

    /**
     * The early exits each call super.onCreate before finish(), because an Activity must call
     * through to it even when it closes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ── Онбординг: запускается, пока не завершён ──
        SharedPreferences prefs = getSharedPreferences("melrobex", MODE_PRIVATE);
        boolean onboardingDone = prefs.getBoolean("onboarding_completed", false);
        if (!onboardingDone) {
            super.onCreate(savedInstanceState);
            Intent onboarding = new Intent(this, OnboardingActivity.class);
            startActivity(onboarding);
            overridePendingTransition(0, 0); // без анимации
            finish();
            return;
        }

        if (!isNetworkAvailable()) {
            super.onCreate(savedInstanceState);
            startActivity(new Intent(this, OfflineActivity.class));
            finish();
            return;
        }

        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(VolleyCalendarPlugin.class);
        registerPlugin(ActivityBridgePlugin.class);
        registerPlugin(AppIconPlugin.class);
        registerPlugin(StreamPlugin.class);

        super.onCreate(savedInstanceState);

        // Posted so the launch intent is handled after onCreate finishes and the bridge's WebView
        // exists.
        new Handler(Looper.getMainLooper()).post(() -> handleDeepLink(getIntent()));

        webViewRef = new WeakReference<>(getBridge().getWebView());
        
        // Downloads are handed to the system DownloadManager instead of the WebView.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // DownloadManager takes only http(s); a blob: or data: file made by the page is not
            // reachable from it.
            if (!URLUtil.isNetworkUrl(url)) {
                Toast.makeText(this, "Этот файл нельзя скачать", Toast.LENGTH_SHORT).show();
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // The WebView's cookies for the URL are copied into the request so that downloads
            // needing the logged-in session still work.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Скачивание файла...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(request);
                Toast.makeText(this, "Скачивание началось…", Toast.LENGTH_SHORT).show();
            }
        });
        
        WebSettings settings = getBridge().getWebView().getSettings();

        String defaultUA = settings.getUserAgentString();
        // The check keeps the suffix from being added twice if the WebView already carries it.
        if (!defaultUA.contains(BuildConfig.UA_SUFFIX)) {
            settings.setUserAgentString(defaultUA + " " + BuildConfig.UA_SUFFIX);
        }

        AppUpdateChecker.checkForUpdate(this, BuildConfig.VERSION_NAME);

        // Fixing the zoom at 100% stops the system font scale from resizing the web layout.
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // The preloader is added on top of the bridge content and covers it until hidePreloader
        // runs.
        preloaderView = new PreloaderView(this);
        addContentView(preloaderView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // JavaScript reaches MelroBexBridge as window.MelroBex; the injected script below calls
        // it.
        getBridge().getWebView().addJavascriptInterface(new MelroBexBridge(this), "MelroBex");
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                hidePreloader();
                
                // Cookies are only present once the user has a session on the host; without them
                // no token fetch is attempted.
                String cookies = CookieManager.getInstance().getCookie("https://" + TRUSTED_HOST);
                if (cookies != null) {
                    new WidgetTokenManager(MainActivity.this).fetchTokenIfNeeded(cookies);
                }

                // Runs on every page load, but the window flag limits each page context to one
                // offline listener and one 3-second poll of navigator.onLine.
                view.evaluateJavascript(
                    "(function() {" +
                    "  if (window.__volleyOfflineListenerAdded) return;" +
                    "  window.__volleyOfflineListenerAdded = true;" +
                    "  function notifyOffline() {" +
                    "    if (window.MelroBex && typeof window.MelroBex.showOfflineScreen === 'function') {" +
                    "      window.MelroBex.showOfflineScreen();" +
                    "    }" +
                    "  }" +
                    "  window.addEventListener('offline', function() { notifyOffline(); });" +
                    "  setInterval(function() { if (!navigator.onLine) notifyOffline(); }, 3000);" +
                    "})();", null);

            }
        });

        // Fallback that hides the preloader after 5 seconds even if onPageLoaded never fires.
        new Handler(Looper.getMainLooper()).postDelayed(this::hidePreloader, 5000);

        try {
            // A failure in the rating prompt is logged so that it cannot stop the activity from
            // starting.
            RateDialogHelper.checkAndShow(this);
        } catch (Exception e) {
            Log.e("MelroBex", "RateDialog failed: " + e.getMessage(), e);
        }

        networkReceiver = new NetworkReceiver(new NetworkReceiver.NetworkListener() {
            @Override
            public void onNetworkAvailable() {
                // намеренно пусто
            }

            @Override
            public void onNetworkLost() {
                // Connectivity broadcasts can arrive while the offline screen is already open; the
                // flag opens it only once, and shouldReloadOnResume asks onResume to refresh the
                // page afterwards.
                runOnUiThread(() -> {
                    if (!isOfflineScreenShown) {
                        isOfflineScreenShown = true;
                        shouldReloadOnResume = true;
                        Intent intent = new Intent(MainActivity.this, OfflineActivity.class);
                        intent.putExtra("mid_session", true);
                        startActivity(intent);
                    }
                });
            }
        });
        
        // Paired with the unregisterReceiver call in onDestroy.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
        
        // Back first walks the WebView history; with no history, two presses within
        // EXIT_INTERVAL_MS exit. E.g. presses at 0 ms and 1500 ms finish; presses at 0 ms and 2500
        // ms only show the toast again and restart the window.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                long now = System.currentTimeMillis();
                if (now - lastBackPressTime < EXIT_INTERVAL_MS) {
                    finish();
                    return;
                }
                lastBackPressTime = now;
                Toast.makeText(MainActivity.this,
                        getString(R.string.press_back_again_to_exit),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // networkReceiver is null when onCreate returned early through onboarding or the offline
        // screen, and any unregister error is ignored.
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uploads of pending sessions are retried each time the activity comes to the foreground.
        retryPendingSessions();
        if (shouldReloadOnResume) {
            shouldReloadOnResume = false;
            // Resetting both flags lets a later connection loss open the offline screen again.
            isOfflineScreenShown = false; // разрешаем новое показание offline-экрана
            // Перезагружаем WebView с небольшой задержкой
            if (getBridge() != null && getBridge().getWebView() != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    getBridge().getWebView().reload();
                }, 300);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    private static boolean isTrustedHost(String host) {
        return host != null && (host.equals(TRUSTED_HOST) || host.endsWith("." + TRUSTED_HOST));
    }

    /**
     * Intents without data, without https or with another host are ignored, so only trusted pages
     * are loaded into the WebView.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri == null) return;
        if (!"https".equals(uri.getScheme())) return;
        if (!isTrustedHost(uri.getHost())) return;
        getBridge().getWebView().loadUrl(uri.toString());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            SharedPreferences prefs = getSharedPreferences("melrobex", MODE_PRIVATE);
            // The flag is removed before the reload is scheduled, so each change triggers only one
            // reload.
            if (prefs.getBoolean("notifications_changed", false)) {
                prefs.edit().remove("notifications_changed").apply();
                // Небольшая задержка перед перезагрузкой
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    getBridge().getWebView().reload();
                }, 400);
            }
        }
    }

    /**
     * Прячет анимацию загрузки, если она ещё не скрыта
     */
    private void hidePreloader() {
        // Called both from onPageLoaded and from the 5-second timer; the visibility check makes
        // the second call a no-op.
        if (preloaderView != null && preloaderView.getVisibility() != View.GONE) {
            preloaderView.hide();
        }
    }

    /**
     * Проверяет, есть ли подключение к интернету
     *
     * @return {@code true} если сеть доступна, иначе {@code false}
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Only Wi-Fi, cellular or Ethernet transports count; an active network with no
        // capabilities or with other transports alone reports offline.
        return caps != null &&
                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Ищет незагруженные сессии и повторяет их отправку
     */
    private void retryPendingSessions() {
        // Each stored session is handed to the shared client with the store so that retryUpload
        // can work with the stored entries.
        PendingSessionStore store = new PendingSessionStore(this);
        List<PendingSession> pending = store.loadAll();
        if (pending.isEmpty()) return;

        Log.d("MainActivity", "[PendingStore] Найдено " + pending.size() + " незагруженных сессий");

        WearApiClient wearClient = WearApiClient.Companion.getInstance(this);
        for (PendingSession session : pending) {
            wearClient.retryUpload(session, store);
        }
    }

    /**
     * Предоставляет нативный мост, доступный в JavaScript через {@code window.MelroBex}
     */
    public static class MelroBexBridge {
        private final MainActivity activity;

        /**
         * @param activity {@link MainActivity} к которой привязывается JS bridge
         */
        MelroBexBridge(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Показывает {@link OfflineActivity}, вызываясь из JavaScript при потере сети
         */
        @JavascriptInterface
        public void showOfflineScreen() {
            // JavaScript interface methods are called on a WebView background thread, so UI work
            // is moved to the main thread; the flags are the same ones the network receiver uses,
            // so only one of the two opens the screen.
            activity.runOnUiThread(() -> {
                if (!activity.isOfflineScreenShown) {
                    activity.isOfflineScreenShown = true;
                    activity.shouldReloadOnResume = true;
                    Intent intent = new Intent(activity, OfflineActivity.class);
                    intent.putExtra("mid_session", true);
                    activity.startActivity(intent);
                }
            });
        }

        /**
         * Открывает {@link NotificationsActivity}
         */
        @JavascriptInterface
        public void openNotifications() {
            activity.runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(activity, NotificationsActivity.class);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // A failure to start the activity is logged instead of crashing the app from a
                    // JavaScript call.
                    Log.e("MelroBex", "openNotifications crash: " + e.getMessage(), e);
                }
            });
        }
    }
}
