package club.melrobex.stubs;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stands in for the club's servers the app reaches by fixed https names: {@code teamsport.example}
 * (app version, widget token), {@code app-host.example} (notifications), {@code courtapp.example}
 * (activity consent, watch devices and sessions) and a {@code *.scoreboard.example} overlay server
 * (overlay page, {@code /state}, the Reverb socket speaking Pusher protocol 7, a music file). It is
 * not the site rebuilt: answers are computed from state kept in memory, which starts from
 * {@code stubs/server/club.json}, and every request is recorded.
 *
 * <p>It serves TLS on 127.0.0.1:443 with a certificate for those names, signed by a CA made at the
 * first start in the JVM; the JVM resolves the names to this machine through
 * {@code -Djdk.net.hosts.file=stubs/server/hosts} (surefire's argLine), and {@link #start()} makes
 * HttpURLConnection and OkHttp trust the CA. Like the site, the endpoints the app calls with the
 * WebView's cookies answer 401 without the session cookie, and 419 to a POST or DELETE whose
 * {@code X-XSRF-TOKEN} is not the URL-decoded {@code XSRF-TOKEN} cookie.
 *
 * <p>In a Robolectric test:
 * <pre>
 *   server = ClubServer.start();      // in @Before, before the app makes any request
 *   server.login();                   // session + XSRF-TOKEN cookies into the WebView's CookieManager
 *   ... drive the app ...
 *   ClubServer.waitFor(() -&gt; server.requests("POST", "/api/activity/sessions/1/finalize").size() == 1);
 *   server.session(1)                 // {device_id, occurrence_id, local_id, started_at, samples, jumps, finalize}
 *   server.requests("POST", "/api/activity/")   // what arrived: method, host, path, body
 *   server.close();                   // in @After
 * </pre>
 * State a test may read or change: {@link #appVersion} (the version answer, served as it is),
 * {@link #consent}, {@link #devices}, {@link #sessions}, {@link #widgetTokens}, {@link #notifications},
 * {@link #failing} (paths answered 503); the scoreboard through {@link #operate}, {@link #replay},
 * {@link #subscribers}.
 */
public final class ClubServer implements Closeable {
    public static final String SESSION_COOKIE = "melrobex_session";
    /** The Pusher application key of the overlay server's Reverb socket ({@code /app/{key}}). */
    public static final String REVERB_KEY = "melrobex-club";
    public static final String SCOREBOARD_HOST = "club.scoreboard.example";
    private static final String[] NAMES =
            {"teamsport.example", "app-host.example", "courtapp.example", SCOREBOARD_HOST};
    private static final String DATA = "stubs/server/club.json";

    /** One request as it arrived. */
    public static final class Received {
        public final String method, host, path, body;

        Received(String method, String host, String path, String body) {
            this.method = method; this.host = host; this.path = path; this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** The answer to {@code GET /api/app-version}, served as it is; tests may change or break it. */
    public final JSONObject appVersion;
    /** Notifications, newest first, each with its id; read, delete and read-all change them. */
    public final List<JSONObject> notifications = new ArrayList<>();
    /** Health data consent, stored once posted. */
    public volatile boolean consent;
    /** Registered watches by device_id, each the body it was registered with. */
    public final Map<Integer, JSONObject> devices = new LinkedHashMap<>();
    /** Watch sessions by session_id: the creating body plus {@code samples}, {@code jumps} counts
     *  and, once finalized, {@code finalize} (the finalize body). */
    public final Map<Integer, JSONObject> sessions = new LinkedHashMap<>();
    /** Widget tokens handed out, in order. */
    public final List<String> widgetTokens = new ArrayList<>();
    /** Requests whose path matches this regex are answered 503 (an outage); null for none. */
    public volatile String failing;

    private final MockWebServer web = new MockWebServer();
    private final List<Received> received = new ArrayList<>();
    /** Logged-in sessions: session cookie → XSRF token. */
    private final Map<String, String> logins = new HashMap<>();
    private final JSONObject boardDefaults;
    /** Every state each court has had, oldest first; the last is the current one. */
    private final Map<String, List<JSONObject>> boards = new HashMap<>();
    /** Open Reverb sockets and the channels each is subscribed to. */
    private final Map<WebSocket, Set<String>> sockets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] music = tone();
    private int socketIds;

    private ClubServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        appVersion = data.getJSONObject("app_version");
        boardDefaults = data.getJSONObject("scoreboard");
        JSONArray list = data.getJSONArray("notifications");
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            n.put("id", String.valueOf(i + 1));
            // Ages keep the list fresh on every run: "5 минут назад" rather than a fixed date.
            n.put("created_at", Instant.now().minus(n.getLong("age_min"), ChronoUnit.MINUTES)
                    .truncatedTo(ChronoUnit.SECONDS).toString());
            n.remove("age_min");
            notifications.add(n);
        }
    }

    /** Starts the server on 127.0.0.1:443 (loopback only) and makes the JVM trust its certificate. */
    public static ClubServer start() throws IOException {
        HeldCertificate[] certs = certificates();
        ClubServer server;
        try {
            server = new ClubServer();
        } catch (JSONException e) {
            throw new IOException(DATA, e);
        }
        server.web.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certs[1], certs[0].certificate()).build().sslSocketFactory(), false);
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.answer(request);
            }
        });
        server.web.start(InetAddress.getLoopbackAddress(), 443);
        return server;
    }

    /**
     * The CA and the server certificate, made once per JVM (Robolectric loads this class afresh per
     * sandbox, so they are kept as PEM in system properties) together with the PKCS12 truststore
     * OkHttp reads through {@code javax.net.ssl.trustStore*}; HttpURLConnection trusts the CA
     * through its default socket factory.
     */
    private static synchronized HeldCertificate[] certificates() throws IOException {
        String caPem = System.getProperty("club.stubs.ca");
        if (caPem == null) {
            HeldCertificate ca = new HeldCertificate.Builder().commonName("Club stand-in CA")
                    .certificateAuthority(0).build();
            HeldCertificate.Builder leaf = new HeldCertificate.Builder().commonName("club stand-in").signedBy(ca);
            for (String name : NAMES) leaf.addSubjectAlternativeName(name);
            HeldCertificate server = leaf.build();
            File store = File.createTempFile("club-ca", ".p12");
            store.deleteOnExit();
            try (OutputStream out = new FileOutputStream(store)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setCertificateEntry("club-ca", ca.certificate());
                ks.store(out, "changeit".toCharArray());
            } catch (Exception e) {
                throw new IOException(e);
            }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("club.stubs.server", server.certificatePem() + server.privateKeyPkcs8Pem());
            caPem = ca.certificatePem() + ca.privateKeyPkcs8Pem();
            System.setProperty("club.stubs.ca", caPem);
        }
        HeldCertificate ca = HeldCertificate.decode(caPem);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(ca.certificate()).build().sslSocketFactory());
        return new HeldCertificate[] {ca, HeldCertificate.decode(System.getProperty("club.stubs.server"))};
    }

    /**
     * Logs in as the site's login page does: a new session cookie and XSRF-TOKEN (URL-encoded, as
     * the site sets it) go into the WebView's CookieManager for each of the app's hosts.
     */
    public void login() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String session = String.format("%032x", new java.math.BigInteger(1, bytes));
        random.nextBytes(bytes);
        String xsrf = Base64.getEncoder().encodeToString(bytes);
        synchronized (this) {
            logins.put(session, xsrf);
        }
        // Expiring in 2 hours like the site's cookies, so they outlive Capacitor's removal of
        // session cookies when MainActivity's bridge loads.
        String path = "; Path=/; Expires=" + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusHours(2));
        try {
            for (String name : NAMES) {
                CookieManager.getInstance().setCookie("https://" + name, SESSION_COOKIE + "=" + session + path);
                CookieManager.getInstance().setCookie("https://" + name,
                        "XSRF-TOKEN=" + URLEncoder.encode(xsrf, "UTF-8") + path);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Requests received so far with this method (null: any) whose path starts with the prefix. */
    public synchronized List<Received> requests(String method, String pathPrefix) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) {
            if ((method == null || method.equals(r.method)) && r.path.startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    public synchronized JSONObject session(int id) {
        return sessions.get(id);
    }

    /** Sockets subscribed to the channel. */
    public synchronized int subscribers(String channel) {
        int n = 0;
        for (Set<String> channels : sockets.values()) if (channels.contains(channel)) n++;
        return n;
    }

    /**
     * Changes a court's scoreboard as its operator does, by POSTing the changed fields to the
     * overlay's {@code /state}; the server gives the state the next {@code seq} and pushes it to the
     * sockets subscribed to {@code court.{court}}.
     *
     * @return the new state
     */
    public JSONObject operate(String court, JSONObject change) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "https://" + SCOREBOARD_HOST + "/overlay/" + court + "/state").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(change.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }

    /** Pushes a court's earlier state with this seq once more, as a late or repeated broadcast does. */
    public synchronized void replay(String court, long seq) {
        for (JSONObject state : board(court)) {
            if (state.optLong("seq") == seq) push(court, state);
        }
    }

    /**
     * Runs the main looper (moving its clock on) until the condition holds; fails after 15 s. For
     * waiting on work the app does on its own threads, such as a request and its answer.
     */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            for (WebSocket ws : sockets.keySet()) ws.close(1001, "Server shutting down");
            sockets.clear();
        }
        web.shutdown();
    }

    // ── answers ──────────────────────────────────────────────────────────────

    private synchronized MockResponse answer(RecordedRequest request) {
        String host = request.getHeader("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? request.getPath() : url.encodedPath();
        String method = request.getMethod();
        String body = request.getBody().readUtf8();
        received.add(new Received(method, host, request.getPath(), body));
        try {
            if (failing != null && path.matches(failing)) return json(503, new JSONObject().put("message", "Service Unavailable"));
            switch (host) {
                case "teamsport.example": return teamsport(request, method, path);
                case "app-host.example": return notificationsApi(request, method, path, url);
                case "courtapp.example": return activity(request, method, path, body);
                default:
                    if (host.endsWith(".scoreboard.example")) return scoreboard(method, path, body);
                    return json(404, new JSONObject().put("message", "Not Found"));
            }
        } catch (JSONException e) {
            return json(422, new JSONObject());
        }
    }

    private MockResponse teamsport(RecordedRequest request, String method, String path) throws JSONException {
        if (method.equals("GET") && path.equals("/api/app-version")) {
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setHeader("Connection", "close").setBody(appVersion.toString());
        }
        if (method.equals("POST") && path.equals("/api/widget/token")) {
            MockResponse refused = refuse(request, true);
            if (refused != null) return refused;
            String token = Long.toHexString(random.nextLong());
            widgetTokens.add(token);
            return json(200, new JSONObject().put("token", token));
        }
        return json(404, new JSONObject().put("message", "Not Found"));
    }

    private MockResponse notificationsApi(RecordedRequest request, String method, String path, HttpUrl url)
            throws JSONException {
        if (!path.startsWith("/api/notifications")) return json(404, new JSONObject().put("message", "Not Found"));
        MockResponse refused = refuse(request, !method.equals("GET"));
        if (refused != null) return refused;
        if (method.equals("GET") && path.equals("/api/notifications")) {
            int page = Math.max(1, intParam(url, "page", 1));
            int perPage = Math.min(100, Math.max(1, intParam(url, "per_page", 20)));
            int from = Math.min(notifications.size(), (page - 1) * perPage);
            int to = Math.min(notifications.size(), from + perPage);
            JSONArray data = new JSONArray();
            for (JSONObject n : notifications.subList(from, to)) data.put(new JSONObject(n.toString()));
            return json(200, new JSONObject().put("data", data).put("current_page", page)
                    .put("per_page", perPage).put("has_more", to < notifications.size())
                    .put("unread_count", unread()));
        }
        if (method.equals("GET") && path.equals("/api/notifications/unread-count")) {
            return json(200, new JSONObject().put("count", unread()));
        }
        if (method.equals("POST") && path.equals("/api/notifications/read-all")) {
            for (JSONObject n : notifications) n.put("read", true);
            return json(200, new JSONObject().put("unread_count", 0));
        }
        Matcher m = Pattern.compile("/api/notifications/([^/]+)(/read)?").matcher(path);
        if (m.matches()) {
            for (Iterator<JSONObject> it = notifications.iterator(); it.hasNext(); ) {
                JSONObject n = it.next();
                if (!n.getString("id").equals(m.group(1))) continue;
                if (method.equals("POST") && m.group(2) != null) n.put("read", true);
                else if (method.equals("DELETE") && m.group(2) == null) it.remove();
                else break;
                return json(200, new JSONObject().put("unread_count", unread()));
            }
        }
        return json(404, new JSONObject().put("message", "Not Found"));
    }

    private MockResponse activity(RecordedRequest request, String method, String path, String body)
            throws JSONException {
        if (!path.startsWith("/api/activity/")) return json(404, new JSONObject().put("message", "Not Found"));
        MockResponse refused = refuse(request, !method.equals("GET"));
        if (refused != null) return refused;
        if (path.equals("/api/activity/consent")) {
            if (method.equals("POST")) {
                consent = true;
                return json(201, new JSONObject().put("consent", true));
            }
            return consent ? json(200, new JSONObject().put("consent", true))
                    : json(404, new JSONObject().put("consent", false));
        }
        if (!method.equals("POST")) return json(405, new JSONObject());
        JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
        if (path.equals("/api/activity/devices")) {
            int id = devices.size() + 1;
            devices.put(id, in);
            return json(201, new JSONObject().put("device_id", id));
        }
        if (path.equals("/api/activity/sessions")) {
            if (!devices.containsKey(in.optInt("device_id"))) {
                return json(422, new JSONObject().put("message", "Unknown device_id"));
            }
            int id = sessions.size() + 1;
            sessions.put(id, in.put("samples", 0).put("jumps", 0));
            return json(201, new JSONObject().put("session_id", id));
        }
        Matcher m = Pattern.compile("/api/activity/sessions/(\\d+)/(samples|jumps|finalize)").matcher(path);
        JSONObject session = m.matches() ? sessions.get(Integer.parseInt(m.group(1))) : null;
        if (session == null) return json(404, new JSONObject().put("message", "Not Found"));
        if (m.group(2).equals("finalize")) {
            session.put("finalize", in);
            return json(200, new JSONObject().put("session_id", Integer.parseInt(m.group(1))).put("status", "finalized"));
        }
        int accepted = in.getJSONArray(m.group(2)).length();
        session.put(m.group(2), session.getInt(m.group(2)) + accepted);
        return json(200, new JSONObject().put("accepted", accepted));
    }

    private MockResponse scoreboard(String method, String path, String body) throws JSONException {
        Matcher page = Pattern.compile("/overlay/([^/]+)(/state)?").matcher(path);
        if (page.matches() && page.group(2) == null && method.equals("GET")) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setHeader("Connection", "close")
                    .setBody("<!doctype html><html><body style=\"background:transparent\"><div id=\"board\" class=\"on\"></div>"
                            + "<script>window.__applyState=function(s){document.getElementById('board').textContent="
                            + "s.home.name+' '+s.home.score+' : '+s.away.score+' '+s.away.name;return s.seq};</script>"
                            + "</body></html>");
        }
        if (page.matches() && method.equals("GET")) return json(200, current(page.group(1)));
        if (page.matches() && method.equals("POST")) {
            String court = page.group(1);
            JSONObject next = new JSONObject(current(court).toString());
            JSONObject change = new JSONObject(body);
            for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                String key = keys.next();
                next.put(key, change.get(key));
            }
            next.put("seq", current(court).getLong("seq") + 1).put("now_ms", System.currentTimeMillis());
            board(court).add(next);
            push(court, next);
            return json(200, next);
        }
        Matcher app = Pattern.compile("/app/([^/]+)").matcher(path);
        if (app.matches() && method.equals("GET")) {
            return new MockResponse().withWebSocketUpgrade(new PusherSocket(app.group(1)));
        }
        if (path.equals("/music/warmup.wav") && method.equals("GET")) {
            return new MockResponse().setHeader("Content-Type", "audio/wav").setHeader("Connection", "close")
                    .setBody(new Buffer().write(music));
        }
        return json(404, new JSONObject().put("message", "Not Found"));
    }

    /** A court's states, starting from the data file's scoreboard at seq 1. */
    private List<JSONObject> board(String court) {
        return boards.computeIfAbsent(court, c -> {
            List<JSONObject> states = new ArrayList<>();
            try {
                states.add(new JSONObject(boardDefaults.toString()).put("seq", 1).put("channel_key", c)
                        .put("reverb", new JSONObject().put("key", REVERB_KEY))
                        .put("now_ms", System.currentTimeMillis()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return states;
        });
    }

    private JSONObject current(String court) {
        List<JSONObject> states = board(court);
        return states.get(states.size() - 1);
    }

    private void push(String court, JSONObject state) {
        String channel = "court." + court;
        for (Map.Entry<WebSocket, Set<String>> s : sockets.entrySet()) {
            if (s.getValue().contains(channel)) {
                s.getKey().send(event("state", channel, state.toString()));
            }
        }
    }

    /** A Reverb connection: Pusher protocol 7 messages, with {@code data} as a JSON string. */
    private final class PusherSocket extends WebSocketListener {
        private final String key;

        PusherSocket(String key) {
            this.key = key;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (ClubServer.this) {
                if (!REVERB_KEY.equals(key)) {
                    ws.send(event("pusher:error", null, "{\"code\":4001,\"message\":\"Application does not exist\"}"));
                    ws.close(4001, "Application does not exist");
                    return;
                }
                sockets.put(ws, new HashSet<>());
                ws.send(event("pusher:connection_established", null,
                        "{\"socket_id\":\"" + (++socketIds) + "." + random.nextInt(1_000_000) + "\",\"activity_timeout\":30}"));
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (ClubServer.this) {
                Set<String> channels = sockets.get(ws);
                if (channels == null) return;
                try {
                    JSONObject msg = new JSONObject(text);
                    JSONObject data = msg.optJSONObject("data");
                    switch (msg.optString("event")) {
                        case "pusher:ping":
                            ws.send(event("pusher:pong", null, "{}"));
                            break;
                        case "pusher:subscribe":
                            String channel = data == null ? "" : data.optString("channel");
                            // Pusher admits a private- or presence- channel when the subscribe
                            // carries a valid auth signature; this stub refuses them all, with or
                            // without one.
                            if (channel.isEmpty() || channel.startsWith("private-") || channel.startsWith("presence-")) {
                                ws.send(event("pusher:error", null, "{\"code\":4009,\"message\":\"Subscription refused\"}"));
                                break;
                            }
                            channels.add(channel);
                            ws.send(event("pusher_internal:subscription_succeeded", channel, "{}"));
                            break;
                        case "pusher:unsubscribe":
                            if (data != null) channels.remove(data.optString("channel"));
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    ws.send(event("pusher:error", null, "{\"code\":4200,\"message\":\"Invalid message format\"}"));
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            synchronized (ClubServer.this) {
                sockets.remove(ws);
            }
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            synchronized (ClubServer.this) {
                sockets.remove(ws);
            }
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** 401 without a logged-in session cookie; 419 for a write whose XSRF header does not match. */
    private MockResponse refuse(RecordedRequest request, boolean write) throws JSONException {
        String session = null;
        String cookies = request.getHeader("Cookie");
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                part = part.trim();
                if (part.startsWith(SESSION_COOKIE + "=")) session = part.substring(SESSION_COOKIE.length() + 1);
            }
        }
        if (session == null || !logins.containsKey(session)) {
            return json(401, new JSONObject().put("message", "Unauthenticated."));
        }
        if (write && !logins.get(session).equals(request.getHeader("X-XSRF-TOKEN"))) {
            return json(419, new JSONObject().put("message", "CSRF token mismatch."));
        }
        return null;
    }

    private int unread() {
        int n = 0;
        for (JSONObject item : notifications) if (!item.optBoolean("read")) n++;
        return n;
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        try {
            return Integer.parseInt(url.queryParameter(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setHeader("Connection", "close").setBody(body.toString());
    }

    private static String event(String name, String channel, String data) {
        try {
            JSONObject e = new JSONObject().put("event", name).put("data", data);
            if (channel != null) e.put("channel", channel);
            return e.toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One second of a 440 Hz tone, 48 kHz 16-bit stereo, as a WAV file. */
    private static byte[] tone() {
        int frames = 48000;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 4)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(48000).putInt(48000 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / 48000.0) * 8000);
            b.putShort(s).putShort(s);
        }
        return b.array();
    }
}
