package club.melrobex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Получает токен для виджета на домашнем экране по сессии WebView и хранит его
 */
public class WidgetTokenManager {
    private static final String BASE_URL = "https://teamsport.example";
    private static final String PREFS = "melrobex";
    private static final String KEY_TOKEN = "widget_token";

    /**
     * Shared by all instances: MainActivity makes a new manager on every page load, and a load
     * that finishes while a request is still out must not start a second one.
     */
    private static final AtomicBoolean inFlight = new AtomicBoolean(false);

    private final Context context;

    /**
     * @param context любой {@link Context}; хранится контекст приложения
     */
    public WidgetTokenManager(Context context) {
        // The application context is kept, so a manager created by an activity does not hold on to
        // it.
        this.context = context.getApplicationContext();
    }

    /**
     * Запрашивает токен в фоне, если он ещё не сохранён
     *
     * @param cookies cookies страницы для {@code teamsport.example}
     */
    public void fetchTokenIfNeeded(String cookies) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored token is never requested again here; only its absence starts a request.
        if (prefs.getString(KEY_TOKEN, null) != null) return;
        // Only the caller that flips false to true goes on; the others return at once rather than
        // wait. The flag is cleared in finally whatever the outcome.
        if (!inFlight.compareAndSet(false, true)) return;

        new Thread(() -> {
            try {
                String token = requestToken(cookies);
                // Nothing is stored on failure, so the next page load tries again.
                if (token != null && !token.isEmpty()) {
                    // apply() writes to disk later, but getString sees the new value at once, so
                    // the next page load skips the request.
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
            } catch (Exception e) {
                Log.w("MelroBex", "widget token: " + e.getMessage());
            } finally {
                inFlight.set(false);
            }
        }).start();
    }

    /**
     * @return токен из ответа или {@code null}, если сервер не выдал его
     */
    private String requestToken(String cookies) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/api/widget/token").openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");
            // A POST with an empty body: opening and closing the output stream below sends it.
            conn.setRequestProperty("Content-Length", "0");
            conn.setRequestProperty("Cookie", cookies);
            // The decoded XSRF-TOKEN cookie is sent back as a header. Without that cookie the
            // header is left out.
            String xsrf = extractXsrfToken(cookies);
            if (xsrf != null) conn.setRequestProperty("X-XSRF-TOKEN", xsrf);
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.setRequestProperty("Referer", BASE_URL + "/");
            conn.setRequestProperty("Origin", BASE_URL);
            conn.setUseCaches(false);
            // A redirect means the session is not logged in (login page), not a token.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.close();

            int code = conn.getResponseCode();
            // Any non-2xx code, including a 3xx since redirects are not followed, yields null and
            // stores nothing.
            if (code < 200 || code >= 300) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            // Lines are joined without newlines, which JSON does not need. A body that is not JSON
            // throws, and the thread's catch logs it.
            JSONObject json = new JSONObject(sb.toString());
            // isNull covers both a missing key and a JSON null, which optString would turn into
            // the text "null".
            return json.isNull("token") ? null : json.optString("token");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Достаёт и URL-декодирует XSRF-TOKEN из строки cookies
     */
    private static String extractXsrfToken(String cookies) {
        // The first XSRF-TOKEN part wins. For example "a=1; XSRF-TOKEN=abc%3D" gives "abc=".
        for (String part : cookies.split(";")) {
            part = part.trim();
            if (part.startsWith("XSRF-TOKEN=")) {
                try {
                    return URLDecoder.decode(part.substring("XSRF-TOKEN=".length()), "UTF-8");
                } catch (Exception e) {
                    // If decoding fails, the raw cookie value is sent as it is.
                    return part.substring("XSRF-TOKEN=".length());
                }
            }
        }
        return null;
    }
}
