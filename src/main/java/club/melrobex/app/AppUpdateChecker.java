/*
 * Checks a remote version endpoint on a background thread and, back on the main thread, shows an
 * update dialog when the running version is older than the advertised versions. Being below the
 * minimum version gives a dialog that cannot be dismissed, being below only the latest version
 * gives a dismissible one, and anything else shows nothing. Versions are compared part by part as
 * dot-separated integers.
 */
package club.melrobex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppUpdateChecker {

    public static void checkForUpdate(Activity activity, String currentVersion) {
        // The request runs on its own thread because network I/O is not allowed on the main
        // thread; the caller returns at once.
        new Thread(() -> {
            try {
                URL url = new URL("https://teamsport.example/api/app-version?platform=android");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "MelroBexApp");
                // Connect and read each get up to 8 seconds; a timeout throws and ends up in the
                // silent catch below.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which is fine for a JSON body.
                try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) response.append(line);
                }
                // A missing key or invalid JSON throws JSONException here, so no dialog is shown.
                JSONObject json = new JSONObject(response.toString());
                String latestVersion = json.getString("latest_version");
                String minVersion = json.getString("min_version");
                String updateUrl = json.getString("update_url");
                // Dialogs must be built on the UI thread, so the result is handed to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The activity may have closed while the request was running, and showing a
                    // dialog on it then would fail.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // The minimum version is checked first so a forced update takes priority; e.g.
                    // current "1.2.1", min "1.3", latest "1.4" gives the non-cancelable dialog,
                    // while min "1.0" gives the cancelable one.
                    if (compareVersions(currentVersion, minVersion) < 0) {
                        showDialog(activity, "Нужно обновление",
                            "Эта версия приложения больше не поддерживается. " +
                            "Обновите, чтобы продолжить пользоваться приложением.",
                            updateUrl, false);
                    } else if (compareVersions(currentVersion, latestVersion) < 0) {
                        showDialog(activity, "Доступно обновление",
                            "Вышла новая версия приложения с улучшениями и исправлениями.",
                            updateUrl, true);
                    }
                });
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * The positive button opens the update URL in whatever app handles ACTION_VIEW; only the
     * cancelable dialog gets a "later" button.
     */
    private static void showDialog(Activity activity, String title, String message,
                                   String url, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton("Обновить", (d, w) ->
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        if (cancelable) {
            builder.setNegativeButton("Позже", (d, w) -> d.dismiss());
        }
        builder.show();
    }

    /**
     * Returns negative, zero or positive like a comparator; a missing part counts as 0, so "1.2"
     * equals "1.2.0" and "1.2" vs "1.2.1" compares 0 with 1 at index 2 and returns -1.
     */
    private static int compareVersions(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        int len = Math.max(p1.length, p2.length);
        for (int i = 0; i < len; i++) {
            int n1 = i < p1.length ? parseIntSafe(p1[i]) : 0;
            int n2 = i < p2.length ? parseIntSafe(p2[i]) : 0;
            if (n1 != n2) return Integer.compare(n1, n2);
        }
        return 0;
    }

    /**
     * Non-digits are stripped first, so "3-beta" reads as 3; an empty result or a number too large
     * for int throws NumberFormatException and counts as 0.
     */
    private static int parseIntSafe(String s) {
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (NumberFormatException e) { return 0; }
    }
}
