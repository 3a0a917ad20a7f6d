/*
 * Shows the user's notifications in a paged list fetched from the server with the WebView's
 * session cookies and an XSRF header. Each network call runs on a new thread and posts its result
 * back through mainHandler, so items, the adapter and the views change only on the main thread.
 * currentPage, hasMore and isLoading control the first load, pull-to-refresh and infinite scroll.
 * Mark-read, mark-all-read and swipe-delete update the list at once, then call the server, set a
 * shared-preferences flag and refresh the unread badge in the main activity's WebView. Tapped
 * links also open in that WebView.
 */
package club.melrobex.app;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    private static final String BASE_URL = "https://app-host.example";
    /**
     * The page size sent to the server; the scroll threshold of four rows does not depend on it.
     */
    private static final int PER_PAGE = 20;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;
    private NotificationAdapter adapter;
    /**
     * The same list instance the adapter renders; each change must be followed by an adapter
     * notify call on the main thread.
     */
    private final List<NotificationItem> items = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The last page actually applied; scrolling asks for currentPage + 1.
     */
    private int currentPage = 1;
    private boolean hasMore = true;
    /**
     * Set on the main thread before a request starts and cleared only in its posted result, so
     * scroll events and refreshes never start a second request at the same time.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Dark status bar icons on white background
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Clear notification shade
        NotificationManagerCompat.from(this).cancelAll();

        // Toolbar
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Уведомления");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Views
        swipeRefresh = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);

        // RecyclerView
        adapter = new NotificationAdapter(items);
        // The adapter only raises events; here each one goes to a background server call or to
        // navigation.
        adapter.setOnItemClickListener(new NotificationAdapter.OnItemClickListener() {
            @Override
            public void onMarkRead(NotificationItem item) {
                markReadBackground(item);
            }

            @Override
            public void onOpenUrl(String url) {
                navigateTo(url);
            }

            @Override
            public void onDelete(NotificationItem item, int position) {
                deleteBackground(item, position);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Infinite scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Loads only while scrolling down, while more pages exist and while no load is
                // running.
                if (!hasMore || isLoading || dy <= 0) return;
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // With 20 rows, the next page is requested once the last visible index reaches 16.
                if (lastVisible >= adapter.getItemCount() - 4) {
                    loadPage(currentPage + 1);
                }
            }
        });

        // Swipe to dismiss
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT
        ) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh,
                                  RecyclerView.ViewHolder target) {
                // Drag flags are 0, so rows never move; only left swipes are handled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row is removed locally before the server call, so a failed delete does not
                // bring it back.
                int pos = viewHolder.getAdapterPosition();
                // Haptic feedback on swipe dismiss
                viewHolder.itemView.performHapticFeedback(
                        android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                NotificationItem item = adapter.getItem(pos);
                items.remove(pos);
                adapter.notifyItemRemoved(pos);

                if (items.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Delete on server
                if (adapter.getOnItemClickListener() != null) {
                    adapter.getOnItemClickListener().onDelete(item, pos);
                }
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);

        // Pull to refresh
        swipeRefresh.setColorSchemeColors(0xFFF5A223);
        swipeRefresh.setOnRefreshListener(() -> {
            // The reset happens before loadPage; if a load is in flight, loadPage returns at once
            // and page 1 is loaded once that load finishes.
            currentPage = 1;
            hasMore = true;
            loadPage(1);
        });

        // Load first page
        loadPage(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SpannableString title = new SpannableString("Прочитать все");
        title.setSpan(new ForegroundColorSpan(Color.parseColor("#F5A623")), 0, title.length(), 0);
        // Item id 1 is the id onOptionsItemSelected matches to run markAllRead.
        menu.add(0, 1, 0, title)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back key.
            onBackPressed();
            return true;
        }
        if (item.getItemId() == 1) {
            markAllRead();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- API Calls ----

    private void loadPage(int page) {
        // Returns at once while another load is running; that load's posted result handles a
        // pending refresh.
        if (isLoading) return;
        isLoading = true;

        // The centre progress bar appears only for page 1 when the pull spinner is not already
        // showing; later pages load without it.
        if (page == 1 && !swipeRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        emptyView.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                // The WebView's cookies for the host, so these requests use the same session as
                // the web content.
                String cookie = CookieManager.getInstance().getCookie(BASE_URL);

                String endpoint = "/api/notifications?page=" + page + "&per_page=" + PER_PAGE;
                String response = httpGet(BASE_URL + endpoint, cookie);

                JSONObject json = new JSONObject(response);
                JSONArray data = json.getJSONArray("data");
                // A missing has_more counts as false, which stops further scroll loads.
                boolean paginationHasMore = json.optBoolean("has_more", false);

                List<NotificationItem> newItems = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    Log.d("VolleyDebug", "notification id=" + obj.optString("id") + " url=" + (obj.isNull("url") ? "NULL" : obj.optString("url")) + " action_url=" + obj.optString("action_url", "NULL"));
                    // url is checked with isNull first, so a JSON null becomes Java null, which
                    // the adapter treats as having no link.
                    newItems.add(new NotificationItem(
                            obj.optString("id"),
                            obj.optString("type"),
                            obj.optString("title"),
                            obj.optString("body"),
                            obj.optString("icon"),
                            obj.optBoolean("read", false),
                            obj.optString("created_at"),
                            obj.optString("action_url", null),
                            obj.isNull("url") ? null : obj.optString("url")
                    ));
                }

                // -1 marks a missing count and skips the badge update below.
                int unreadCount = json.optInt("unread_count", -1);

                mainHandler.post(() -> {
                    isLoading = false;
                    // A pull to refresh during a later page's load reloads from page 1 instead.
                    if (page != 1 && swipeRefresh.isRefreshing()) { loadPage(1); return; }
                    // hasMore and currentPage change only when a page is actually applied.
                    hasMore = paginationHasMore;
                    currentPage = page;

                    // Page 1 replaces the whole list; later pages append and notify only the new
                    // range. With 20 rows and 20 new ones, 20 rows are inserted starting at index
                    // 20.
                    if (page == 1) {
                        items.clear();
                        items.addAll(newItems);
                        adapter.notifyDataSetChanged();
                    } else {
                        int prevSize = items.size();
                        items.addAll(newItems);
                        adapter.notifyItemRangeInserted(prevSize, newItems.size());
                    }

                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);

                    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

                    if (unreadCount >= 0) {
                        postBadgeCount(unreadCount);
                    }
                });

            } catch (Exception e) {
                // Covers network, HTTP status and JSON errors alike; rows already shown stay, and
                // the empty view appears only if the list is empty.
                mainHandler.post(() -> {
                    isLoading = false;
                    if (page != 1 && swipeRefresh.isRefreshing()) { loadPage(1); return; }
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    if (items.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    private void navigateTo(String url) {
        if (url == null || url.isEmpty()) return;

        // Convert relative URL to full URL
        String fullUrl = url.startsWith("/") ? BASE_URL + url : url;

        // Only web links (or relative paths) are opened in the WebView
        String scheme = Uri.parse(fullUrl).getScheme();
        // A URL with no scheme passes; any scheme other than http or https returns without closing
        // the screen.
        if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            return;
        }

        // Quote URL as a JS string literal
        String escaped = JSONObject.quote(fullUrl);

        // Get WebView reference
        WebView wv = MainActivity.webViewRef != null ? MainActivity.webViewRef.get() : null;

        // Close activity first, then navigate in WebView
        finish();

        // The reference is taken before finish and the script is queued on the WebView itself, so
        // navigation still happens while this activity closes.
        if (wv != null) {
            wv.post(() -> wv.evaluateJavascript(
                    "window.location.href=" + escaped + ";", null
            ));
        }
    }

    /**
     * Push the given unread count to the badge in the WebView.
     */
    private void postBadgeCount(int count) {
        // Nothing happens when the main WebView is gone; count is an int, so it goes into the
        // script without quotes.
        WebView wv = MainActivity.webViewRef != null ? MainActivity.webViewRef.get() : null;
        if (wv == null) return;
        // The bridge object is checked first, so pages that do not define it skip the call.
        String js = "if(window.VolleyNative)window.VolleyNative.updateBadge(" + count + ");";
        wv.evaluateJavascript(js, null);
    }

    /**
     * Refresh badge by fetching the unread count from inside the WebView.
     * fetch with 'same-origin' sends cookies automatically.
     */
    private void refreshBadgeViaFetch() {
        WebView wv = MainActivity.webViewRef != null ? MainActivity.webViewRef.get() : null;
        if (wv == null) return;
        // The page itself sends the request, so it goes to the page's current origin with the
        // WebView's cookies; a reply without a count sets the badge to 0.
        String js = "fetch('/api/notifications/unread-count'," +
                "{credentials:'same-origin',headers:{'Accept':'application/json'}})" +
                ".then(r=>r.json()).then(d=>{if(window.VolleyNative)" +
                "window.VolleyNative.updateBadge(d.count||0);});";
        wv.evaluateJavascript(js, null);
    }

    /**
     * Flags a change made on the server; MainActivity reloads the page once it regains focus.
     */
    private void markNotificationsChanged() {
        // apply queues the write without blocking the calling worker thread.
        getSharedPreferences("melrobex", MODE_PRIVATE).edit()
                .putBoolean("notifications_changed", true).apply();
    }

    /**
     * httpPost ignores the response code, so any HTTP status counts as done; only an exception
     * skips the flag and the badge refresh, and that exception is dropped.
     */
    private void markReadBackground(NotificationItem item) {
        new Thread(() -> {
            try {
                String cookie = CookieManager.getInstance().getCookie(BASE_URL);
                httpPost(BASE_URL + "/api/notifications/" + item.getId() + "/read", cookie);
                markNotificationsChanged();
                // Refresh badge via WebView fetch (same-origin)
                mainHandler.post(this::refreshBadgeViaFetch);
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * The row is already gone locally; if the request throws, the exception is dropped and the
     * list is left as it is.
     */
    private void deleteBackground(NotificationItem item, int position) {
        new Thread(() -> {
            try {
                String cookie = CookieManager.getInstance().getCookie(BASE_URL);
                httpDelete(BASE_URL + "/api/notifications/" + item.getId(), cookie);
                markNotificationsChanged();
                // Refresh badge
                mainHandler.post(this::refreshBadgeViaFetch);
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Rows are marked read and redrawn before the request, so the screen shows them as read
     * whatever the server replies.
     */
    private void markAllRead() {
        // Update UI immediately
        for (NotificationItem item : items) {
            item.setRead(true);
        }
        adapter.notifyDataSetChanged();

        // Server call
        new Thread(() -> {
            try {
                String cookie = CookieManager.getInstance().getCookie(BASE_URL);
                httpPost(BASE_URL + "/api/notifications/read-all", cookie);
                markNotificationsChanged();
                // Refresh badge
                mainHandler.post(this::refreshBadgeViaFetch);
            } catch (Exception ignored) {}
        }).start();
    }

    // ---- HTTP Helpers ----

    /**
     * Extract and URL-decode the XSRF-TOKEN from a cookie string.
     */
    private String extractXsrfToken(String cookie) {
        // Returns the first XSRF-TOKEN value, so a cookie of a=1; XSRF-TOKEN=abc%3D gives abc=;
        // null means there was no cookie or no token.
        if (cookie == null) return null;
        // Cookie string is "name1=value1; name2=value2; ..."
        String[] parts = cookie.split(";");
        for (String part : parts) {
            part = part.trim();
            if (part.startsWith("XSRF-TOKEN=")) {
                String token = part.substring("XSRF-TOKEN=".length());
                try {
                    // If decoding throws, the still-encoded value is returned.
                    token = URLDecoder.decode(token, "UTF-8");
                } catch (Exception ignored) {}
                return token;
            }
        }
        return null;
    }

    /**
     * Apply session auth headers:
     * - Cookie: session cookies
     * - X-XSRF-TOKEN: CSRF token (URL-decoded from cookie)
     * - X-Requested-With, Referer, Origin, no-cache
     */
    private void applyAuthHeaders(HttpURLConnection conn, String cookie) {
        if (cookie != null && !cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }
        // A null cookie gives a null token, so the header is left out.
        String xsrf = extractXsrfToken(cookie);
        if (xsrf != null) {
            conn.setRequestProperty("X-XSRF-TOKEN", xsrf);
        }
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("Referer", BASE_URL + "/");
        conn.setRequestProperty("Origin", BASE_URL);
        conn.setRequestProperty("Cache-Control", "no-cache, no-store");
        conn.setUseCaches(false);
        // Disable auto-redirect to catch 30x = auth failure
        conn.setInstanceFollowRedirects(false);
    }

    private String httpGet(String urlStr, String cookie) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Accept", "application/json");
        applyAuthHeaders(conn, cookie);

        int code = conn.getResponseCode();
        // Redirects are not followed, so a 301 or 302 reaches this check and is reported as an
        // auth error with 401 and 403. Any other status outside 200 to 299 gets the general
        // message.
        if (code == 401 || code == 403 || code == 301 || code == 302) {
            conn.disconnect();
            throw new IOException("Auth error: HTTP " + code);
        }
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }

        // Lines are joined without separators, which keeps JSON valid because raw line breaks can
        // only be whitespace between tokens.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // The reader and the connection are closed even when reading throws.
            reader.close();
            conn.disconnect();
        }
        return sb.toString();
    }

    private void httpPost(String urlStr, String cookie) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // The body is empty: setDoOutput allows the output stream to be opened, and closing it at
        // once ends the body.
        conn.setRequestProperty("Content-Length", "0");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        applyAuthHeaders(conn, cookie);

        OutputStream os = conn.getOutputStream();
        os.close();

        // Reading the code sends the request and waits for the reply; its value is not checked.
        conn.getResponseCode();
        conn.disconnect();
    }

    private void httpDelete(String urlStr, String cookie) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("DELETE");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Accept", "application/json");
        applyAuthHeaders(conn, cookie);

        // No body is sent; as in httpPost, the status is read only to finish the exchange.
        conn.getResponseCode();
        conn.disconnect();
    }
}
