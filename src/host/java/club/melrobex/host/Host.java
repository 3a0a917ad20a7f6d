package club.melrobex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host part of the Robolectric runs (the start command and the tests): what a phone gives the app
 * and Robolectric does not (a WebView package, a network with a transport), and the system's own
 * job of starting each activity the app asks for.
 */
public final class Host {
    /**
     * Makes callback ids unique in the process ("host1", "host2", …). The prefix keeps them apart
     * from the test's own "bridge…" ids.
     */
    private static int calls;

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {}

    /** A phone with the system WebView installed, online over Wi-Fi or offline. */
    public static void preparePhone(boolean online) {
        // Without a current WebView package set, Robolectric reports none to the app.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        setOnline(online);
    }

    /**
     * Online gives the active network a Wi-Fi transport. Offline sets its capabilities to null, so
     * the app finds no capabilities at all.
     */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        } else {
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        }
    }

    /** Creates, starts and resumes the activity an intent names, as the system does. */
    public static Activity start(Intent intent) {
        // The intent must name a component whose class is on the classpath; a missing class
        // becomes IllegalStateException.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs what those lifecycle calls posted to the main looper.
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked the system for (from any of its contexts), started; or null. */
    public static Activity startNext() {
        // Each call takes the intent off Robolectric's queue, so an activity is started once. An
        // intent without a component ends the chain with null and is not resolved.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /**
     * Calls a plugin method as the page's JavaScript does (Capacitor's {@code androidBridge.postMessage})
     * and waits, running the main looper, for the answer the bridge sends back to the page.
     *
     * @return the answer: {@code success}, and {@code data} or {@code error}
     */
    public static JSONObject callPlugin(WebView webView, String pluginId, String method, JSONObject options)
            throws Exception {
        String callbackId = "host" + (++calls);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", method).put("options", options);
        // Reached by reflection because the bridge's handler is Capacitor's own class; only its
        // postMessage(String) is used.
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        // Polls for at most 20 s, running the main looper and sleeping 20 ms between checks.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            // Only the last evaluated script is checked; the answer is the script that carries
            // this callbackId.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // For a script of the form f({...}), the JSON between the first '(' and the last
                // ')' is taken.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer from " + pluginId + "." + method);
    }

    /** Lets the main looper's clock run on, firing what the app posted for that time. */
    public static void advance(long millis) {
        // Moves the looper's clock on by millis and runs every task due by then.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The activity's name and the texts a person sees on it. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        collectTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so no bare " | " is appended.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    /** Draws a window's view into a PNG (Robolectric's native graphics draw real pixels). */
    public static void screenshot(View decor, File png) throws IOException {
        // createBitmap throws on a zero size, so a decor not yet laid out gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/screens on first use; the result is ignored because the directory may
        // already exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
