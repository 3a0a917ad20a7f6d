package club.melrobex.app.stream

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import club.melrobex.app.BuildConfig

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.pow

import org.json.JSONObject

/**
 * The scoreboard, rendered off-screen.
 *
 * A hidden [WebView] loads the web overlay at 1920x1080 (with `audio=0` and `native=1` forced into
 * its query) and is snapshotted to bitmaps with `draw(Canvas)`; every bitmap goes to [onImage].
 *
 * State updates arrive over a Reverb channel (`court.{key}` unless the server names one). While the
 * socket is down `/state` is polled every 3 s (backing off on failures); while it is up a
 * reconciliation poll runs every 15 s. Each applied state is handed to the page through
 * `window.__applyState`, and a changed state triggers event snapshots.
 *
 * Besides the event snapshots a periodic snapshot runs every second, slowing to every 5 s while the
 * picture does not change. A failed page load is retried with backoff.
 */
class OverlaySnapshotter private constructor(
    ctx: Context,
    /** The overlay page as configured. Only the query is rebuilt around it. */
    private val overlayUrl: String,
) {
    /** The overlay page with `audio=0` and `native=1` forced into its query. */
    private val pageUrl: String
    /** The overlay server's state endpoint: the same URL minus the page's query. */
    private val stateUrl: String

    // ── reverb push client + /state poll fallback ─────────────────────────────
    private var reverb: ReverbClient? = null
    private val main = Handler(Looper.getMainLooper())
    private var lastSeq = Long.MIN_VALUE   // "never" sentinel: the first frame is never stale
    private var lastStateSig = 0
    private var lastImageSig = 0
    private var eventDetectedAt = 0L
    @Volatile private var snapStartedAt = 0L
    @Volatile private var hangLogged = false
    /** A watchdog on its own thread: it still fires while the main thread is stuck in draw(). */
    private var watchdogThread: HandlerThread? = null
    private var watchdogHandler: Handler? = null
    /** Channel coordinates, from [configureRealtime] or the polled state. A frame for a foreign
     *  channel is never applied. */
    private var channelKey: String? = null
    private var channelName: String? = null
    // Per-minute activity summary: makes a dead push path visible at a glance without log spam.
    private var statWindowStart = 0L
    private var statSnapshots = 0
    private var statChanged = 0
    private var statSkipNotReady = 0
    private var statSkipNotAttached = 0
    private var statFailed = 0
    private var statMaxMs = 0L
    private var jsProbeOutstanding = false
    private var lastNoApplyStateLogAt = 0L
    /** Pusher application key, from [configureRealtime] or the polled state; needed to open the socket. */
    private var reverbKey: String? = null
    private var reverbHost: String? = null
    private var reverbPort: Int? = null
    private var reverbScheme: String? = null
    /** Full socket URL, overriding the one built from host, port and key. */
    private var reverbUrlOverride: String? = null
    // /state polling backs up the push: every 3 s (with backoff) while the socket is down,
    // a reconciliation every 15 s while it is up.
    private var nextPollAt = 0L
    private var nextSafetyPollAt = 0L   // reconciliation while the socket is up
    private var nextPeriodicAt = 0L
    private var pollFailures = 0
    @Volatile private var pollInFlight = false
    /** Wall-clock time before which no poll may fire, set from a 429. */
    @Volatile private var pollPausedUntil = 0L
    /** A reconnect poll requested while another poll was in flight: it starts once that one is done. */
    @Volatile private var pendingReconnectPoll = false
    private var busy = false
    private var running = false
    private var torn = false
    // Adaptive periodic frames: only burn battery while the board changes.
    private var periodicInterval = 1000L
    private var unchangedPeriodic = 0
    /** The current state has a running countdown: periodic frames stay at 1 s. */
    private var countdownActive = false
    /** Match identity of the last applied frame: a CHANGE means a reset, so an older `seq` right
     *  after it is applied instead of ignored as old (see `handleState`). */
    private var lastMatchId: Any? = null
    private var hadState = false
    /** A state change still waiting to show up in the picture (see `watchdogTick`). */
    private var pendingVisualLabel: String? = null
    private var pendingVisualAt = 0L
    private var pendingVisualBaseline = 0
    private var lastUnchangedWarnAt = 0L
    private val pixels = IntArray(W * H)

    // ── loading + recovery ───────────────────────────────────────────────────
    var httpStatus = 0     // main-frame response; 0 = unknown / still loading
        private set
    @Volatile private var pageReady = false
    var jsErrors = 0
        private set
    private var lastJsError = ""
    private var navError = ""      // main-frame navigation error (DNS, refused, …), if any
    private var reloadAttempt = 0
    private var reloadPending = false

    /** Whether the Reverb socket is up. */
    @Volatile var wsConnected = false
        private set
    /** Extra diagnostics: DOM probes after each applied state and hash lines for event snapshots. */
    @Volatile var verbose = false

    /** Diagnostic lines for the on-screen console. */
    var onLog: ((String) -> Unit)? = null
    /** Called with every drawn snapshot and its measurements, on the main thread. */
    var onImage: ((Bitmap, Sample) -> Unit)? = null
    /** Called on every state the server reports (main thread): the mode, the seconds left of a
     *  running countdown, and the state's `manual` flag. */
    var onMode: ((mode: String, countdownSeconds: Int?, manual: Boolean) -> Unit)? = null
    /** Called when the WebView's renderer process dies. Main thread. */
    var onDead: (() -> Unit)? = null
    /** Music state of the overlay, on the main thread. */
    var onMusic: ((MusicState?) -> Unit)? = null
    /** Active corner key; null when the state names none. */
    var onCorner: ((String?) -> Unit)? = null
    /** Called when a snapshot is due while the overlay page is unavailable (HTTP >= 400; 599 after a
     *  navigation error). */
    var onUnavailable: ((status: Int) -> Unit)? = null

    val webView: WebView

    init {
        // Keep the page's query except audio/native, then force no audio and native mode.
        pageUrl = Uri.parse(overlayUrl).buildUpon().clearQuery().apply {
            Uri.parse(overlayUrl).queryParameterNames
                .filter { it != "audio" && it != "native" }
                .forEach { appendQueryParameter(it, Uri.parse(overlayUrl).getQueryParameter(it)) }
        }
            .appendQueryParameter("audio", "0")
            .appendQueryParameter("native", "1")
            .build().toString()
        // The state endpoint is the page path without its query, plus /state.
        stateUrl = Uri.parse(overlayUrl).buildUpon().clearQuery().build().toString()
            .trimEnd(*charArrayOf()) + "/state"

        webView = WebView(ctx)
        configure(webView)
        loadPage()
    }

    // ── lifecycle + observability ────────────────────────────────────────────

    /** One-line diagnosis for the on-screen console: HTTP status, page readiness, JS errors and the
     *  last navigation / JS error. */
    val info: String get() = buildString {
        append("http ").append(httpStatus).append("")
        append(if (pageReady) "" else "")
        append("").append(jsErrors)
        if (navError.isNotEmpty()) append("").append(navError)
        if (lastJsError.isNotEmpty()) append("").append(lastJsError)
    }

    private fun configure(w: WebView) {
        w.setBackgroundColor(Color.TRANSPARENT)
        w.isVerticalScrollBarEnabled = false
        w.isHorizontalScrollBarEnabled = false
        w.overScrollMode = View.OVER_SCROLL_NEVER
        w.isClickable = false
        w.isFocusable = false
        w.settings.apply {
            javaScriptEnabled = true          // the board IS the page
            domStorageEnabled = true
            useWideViewPort = false
            loadWithOverviewMode = false
            // The overlay may play media without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        w.setInitialScale(100)

        w.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    jsErrors++; lastJsError = m.message().take(60)
                    Log.w(TAG, "overlay js ${m.message()}")
                }
                return true
            }
        }

        w.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String?) {
                if (httpStatus == 0) httpStatus = 200
                if (httpStatus >= 400) return       // an error page is not a board
                reloadAttempt = 0
                main.postDelayed({
                    if (httpStatus < 400) pageReady = true
                }, 1000)   // snapshots start one second after the load
            }

            // Only main-frame HTTP errors count: they make the page itself unusable.
            override fun onReceivedHttpError(v: WebView, r: WebResourceRequest, e: WebResourceResponse) {
                if (!r.isForMainFrame) return
                httpStatus = e.statusCode
                Log.w(TAG, "overlay page http ${e.statusCode}")
                if (e.statusCode >= 400) {
                    // Reload later, following Retry-After when the server sent one.
                    scheduleReload(e.responseHeaders?.get("Retry-After")?.toDoubleOrNull())
                }
            }

            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                if (!r.isForMainFrame) return
                navError = "nav: ${e.errorCode}"
                httpStatus = 599
                scheduleReload()
            }

            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                pageReady = false
                onDead?.invoke()
                return true   // handled
            }
        }
    }

    private fun loadPage() {
        httpStatus = 0; pageReady = false
        webView.loadUrl(pageUrl)
    }

    /** Exponential backoff 5-60 s; a server Retry-After replaces it. The delay is clamped to
     *  3-120 s, plus up to 1.5 s of jitter. */
    private fun scheduleReload(retryAfterSec: Double? = null) {
        if (reloadPending || torn) return
        reloadPending = true
        val backoff = minOf(5.0 * 2.0.pow(reloadAttempt), 60.0)
        val delaySec = minOf(maxOf(retryAfterSec ?: backoff, 3.0), 120.0) + Math.random() * 1.5
        Log.w(TAG, "overlay reload in ${delaySec.toInt()} s (attempt ${++reloadAttempt})")
        main.postDelayed({ reloadPending = false; if (!torn) loadPage() },
            (delaySec * 1000).toLong())
    }

    /** Realtime settings known to the caller; null or empty values keep what is already set. */
    fun configureRealtime(channelKey: String?, reverbKey: String?, reverbUrl: String? = null) {
        if (!channelKey.isNullOrEmpty()) this.channelKey = channelKey
        if (!reverbKey.isNullOrEmpty()) this.reverbKey = reverbKey
        if (!reverbUrl.isNullOrEmpty()) reverbUrlOverride = reverbUrl
        startReverbIfPossible()
    }

    fun start() {
        stop()
        running = true
        nextPollAt = 0L
        nextPeriodicAt = 0L
        nextSafetyPollAt = System.currentTimeMillis() + 15000L
        statWindowStart = SystemClock.elapsedRealtime()
        periodicInterval = 1000L
        unchangedPeriodic = 0
        if (watchdogThread == null) {
            val thread = HandlerThread("overlay-watchdog")
            thread.start()
            watchdogHandler = Handler(thread.looper)
            watchdogThread = thread
        }
        watchdogHandler?.postDelayed(watchdog, 1000)
        main.post(loopTick)
        startReverbIfPossible()
    }

    private val watchdog = object : Runnable {
        override fun run() {
            val startedAt = snapStartedAt
            if (startedAt != 0L && !hangLogged && SystemClock.elapsedRealtime() - startedAt > 3000) {
                hangLogged = true
                onLog?.invoke("табло: снимок табло завис (>3 с в draw, главный поток занят)")
            }
            if (running) watchdogHandler?.postDelayed(this, 1000)
        }
    }

    fun stop() {
        running = false
        main.removeCallbacks(loopTick)
        watchdogHandler?.removeCallbacks(watchdog)
        watchdogThread?.quitSafely()
        watchdogThread = null; watchdogHandler = null
        reverb?.stop(); reverb = null
        wsConnected = false
    }

    /**
     * The 1 s pulse: run a due /state poll, the main-thread checks and a due periodic snapshot, then
     * reschedule. Event snapshots are triggered by state changes (see handleState).
     */
    private val loopTick = object : Runnable {
        override fun run() {
            if (!running) return
            val now = System.currentTimeMillis()
            if (!pollInFlight && now >= pollPausedUntil) {
                if (wsConnected) {
                    // Reconciliation only: catches a dropped event without a flood.
                    if (now >= nextSafetyPollAt) { nextSafetyPollAt = now + 15000L; startPoll(Src.SAFETY) }
                } else if (now >= nextPollAt) {
                    startPoll(Src.FALLBACK)
                }
            }
            watchdogTick()
            if (now >= nextPeriodicAt) {
                // A running countdown keeps periodic frames at 1 s.
                nextPeriodicAt = now + (if (countdownActive) 1000L else periodicInterval)
                snapshot(isEvent = false, periodic = true)
            }
            main.postDelayed(this, 1000L)
        }
    }

    /** Main-thread checks: a state change that never reached the picture, and the 60 s stats window. */
    private fun watchdogTick() {
        val nowSys = SystemClock.elapsedRealtime()

        // A state change that did not reach the picture within 20 s: warn, at most every 10 s.
        pendingVisualLabel?.let { label ->
            if (nowSys - pendingVisualAt > 20000L) {
                pendingVisualLabel = null
                if (nowSys - lastUnchangedWarnAt > 10000L) {
                    lastUnchangedWarnAt = nowSys
                    onLog?.invoke("${label} пришло 20 с назад, а картинка не изменилась")
                }
            }
        }

        if (nowSys - statWindowStart >= 60000L) emitStats(nowSys)
    }

    /** Ask the page where the board stands. */
    private fun probeDOM(label: String, seq: Long?) {
        try {
            // The last clause probes the page's repaint path: a requestAnimationFrame the
            // compositor services runs within a refresh. A page that never presents leaves this
            // request pending, and the next probe says so.
            webView.evaluateJavascript(
                "(function(){var o={};document.querySelectorAll('[data-side]').forEach(function(e){" +
                    "o[e.getAttribute('data-side')]=String(e.innerText||e.textContent).trim()});\n" +
                    "var b=document.getElementById('board'),t=document.getElementById('tabs');\n" +
                    "var r={score:o,board:b?((b.classList.contains('on')?'on':'off')+' op='+getComputedStyle(b).opacity):'-'," +
                    "tabs:t?(t.classList.contains('on')?'on':'off'):'-',\n" +
                    "raf:window.__rafReq?(window.__rafDone?('сработал за '+window.__rafDone+' мс'):'НЕ сработал'):'первая проверка'};\n" +
                    "window.__rafReq=performance.now();window.__rafDone=0;" +
                    "requestAnimationFrame(function(){window.__rafDone=(performance.now()-window.__rafReq)|0});\n" +
                    "return JSON.stringify(r)})()"
            ) { result ->
                // evaluateJavascript hands back a JSON-encoded string: unwrap one level.
                val dom = result?.trim(*charArrayOf())?.replace("\\\"", "\"") ?: "нет ответа"
                onLog?.invoke("${label} (seq=${seq ?: ""}): $dom")
            }
        } catch (t: Throwable) {
            onLog?.invoke("табло: не удалось прочитать DOM: $t")
        }
    }

    /** Geometry, window attachment and visibility of the WebView, for the per-minute summary. */
    private fun webViewInfo(): String = buildString {
        append("WebView ").append(webView.width).append("").append(webView.height)
        append(" подключён=").append(if (webView.isAttachedToWindow) "" else "")
        append(" показан=").append(if (webView.isShown) "" else "")
        append(" alpha=").append(String.format("", webView.alpha))
        append("").append(if (webView.windowVisibility == View.VISIBLE) "" else "")
    }

    private fun emitStats(now: Long) {
        val windowSec = (now - statWindowStart) / 1000
        var line = "табло: за ${windowSec} с снимков $statSnapshots, " +
            "с изменённой картинкой $statChanged, максимум ${statMaxMs}"
        if (statFailed > 0) line += ", неудачных $statFailed"
        if (statSkipNotReady + statSkipNotAttached > 0)
            line += ", пропусков: страница не готова $statSkipNotReady, нет окна $statSkipNotAttached"
        line += " | ${webViewInfo()}"
        statWindowStart = now
        statSnapshots = 0; statChanged = 0; statFailed = 0
        statSkipNotReady = 0; statSkipNotAttached = 0; statMaxMs = 0

        // One in-flight probe at a time: a JS thread that does not answer must show up in the next
        // report instead of queueing probes behind itself.
        if (jsProbeOutstanding) {
            onLog?.invoke("$line | JS страницы не ответил на прошлую проверку (>60 с)")
            return
        }
        jsProbeOutstanding = true
        webView.evaluateJavascript(
            "[document.visibilityState, innerWidth+'×'+innerHeight, typeof window.__applyState].join(' ')"
        ) { result ->
            jsProbeOutstanding = false
            onLog?.invoke("$line | страница: ${result?.trim(*charArrayOf()) ?: "нет ответа"}")
        }
    }

    /** Hand one state update to the page's `window.__applyState`. [json] is the exact state body. */
    private fun pushStateToPage(json: JSONObject, seq: Long?) {
        val literal = json.toString()
            .replace("", "").replace("", "")
        // Wrapped in a function so the early return is valid and an exception comes back as the reply.
        val js = "(function(){try{if(typeof window.__applyState!=='function')return 'нет';" +
            "var r=window.__applyState($literal);return 'ok'+(r===undefined||r===null?'':':'+String(r))" +
            "}catch(e){return 'ошибка: '+e.message}})()"
        try {
            webView.evaluateJavascript(js) { callbackJs ->
                val reply = callbackJs?.trim(*charArrayOf()) ?: "нет ответа"
                val tag = "seq=${seq ?: ""}"
                when {
                    reply == "" -> {
                        // Logged at most once a minute.
                        val now = System.currentTimeMillis()
                        if (now - lastNoApplyStateLogAt > 60000L) {
                            lastNoApplyStateLogAt = now
                            onLog?.invoke("реалтайм: в странице нет window.__applyState — состояние страница получает сама (${tag})")
                        }
                    }
                    else -> onLog?.invoke("реалтайм: состояние передано странице (__applyState ${tag}): $reply")
                }
                if (verbose) {
                    // Read the DOM right away and again a second later.
                    probeDOM("сразу после __applyState", seq)
                    main.postDelayed({ probeDOM("через 1 с", seq) }, 1000)
                }
            }
        } catch (t: Throwable) {
            onLog?.invoke("реалтайм: не удалось вызвать __applyState: $t")
        }
    }

    /** Open the Reverb socket once a channel and the Reverb key are known. Does nothing while a part
     *  is missing, after teardown, while stopped, or when a client is already open. */
    private fun startReverbIfPossible() {
        if (reverb != null || torn || !running) return
        val channel = channelName ?: channelKey?.let { "court.$it" } ?: return
        val key = reverbKey ?: return

        // Scheme and authority follow the server's reverb settings, else the overlay URL.
        val base = Uri.parse(overlayUrl)
        val tls = when (reverbScheme) {
            null -> base.scheme == "https"
            "https", "" -> true
            else -> false
        }
        val host = when {
            reverbHost == null -> base.encodedAuthority
            reverbPort != null && (tls && reverbPort != 443 || !tls && reverbPort != 80) ->
                "$reverbHost:$reverbPort"
            else -> reverbHost
        }
        val socketUrl = reverbUrlOverride
            ?: Uri.Builder().scheme(if (tls) "" else "").encodedAuthority(host)
                .appendPath("app").appendPath(key)
                .appendQueryParameter("protocol", "7")
                .appendQueryParameter("client", "melrobex-app")
                .appendQueryParameter("version", BuildConfig.VERSION_NAME)
                .appendQueryParameter("flash", "false")
                .build().toString()

        val client = ReverbClient(socketUrl, channel).apply {
            onState = { json -> handleState(json, Src.REVERB) }
            onLog = { m -> this@OverlaySnapshotter.onLog?.invoke(m) }
            onConnection = { up ->
                wsConnected = up
                this@OverlaySnapshotter.onLog?.invoke(if (up)
                    "реалтайм: Reverb подключён — опрос /state выключен"
                else "реалтайм: Reverb недоступен — резервный опрос /state раз в 3 с")
                nextPollAt = 0L
                // On (re)connect, fetch /state once to catch up on missed events; if a poll is
                // already running, the fetch is queued behind it.
                if (up) {
                    nextSafetyPollAt = System.currentTimeMillis() + 15000L
                    if (pollInFlight) pendingReconnectPoll = true
                    else startPoll(Src.RECONNECT)
                }
            }
        }
        reverb = client
        client.start()
    }

    /** Release the WebView for good. */
    fun teardown() {
        torn = true
        stop()
        main.removeCallbacksAndMessages(null)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    // ── state side-channel ───────────────────────────────────────────────────

    private fun startPoll(src: Src) {
        pollInFlight = true
        Thread { poll(src) }.start()
    }

    /** Fetch `/state` once: a 200 is [handleState]'s input, a 429 arms the cooldown from its
     *  `Retry-After`. */
    private fun poll(src: Src) {
        var status = 0
        var body: JSONObject? = null
        var retryAfter: Double? = null
        try {
            val conn = (URL(stateUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000; readTimeout = 3000
            }
            try {
                status = conn.responseCode
                retryAfter = conn.getHeaderField("Retry-After")?.toDoubleOrNull()
                if (status == HttpURLConnection.HTTP_OK) {
                    body = JSONObject(conn.inputStream.bufferedReader().readText())
                }
            } finally { conn.disconnect() }
        } catch (e: Exception) { /* network blip — retry on the next tick */ }
        // The outcome is applied on the main thread.
        val st = status
        val ra = retryAfter
        val json = body
        main.post {
            pollInFlight = false
            if (st == 429) {
                val now = System.currentTimeMillis()
                pollPausedUntil = now + (minOf(maxOf(ra ?: 10.0, 2.0), 120.0) * 1000).toLong()
            }
            if (json != null) {
                if (src == Src.FALLBACK) {
                    pollFailures = 0
                    nextPollAt = System.currentTimeMillis() + 3000L
                }
                if (running) handleState(json, src)
            } else if (src == Src.FALLBACK) {
                pollFailures++
                nextPollAt = System.currentTimeMillis() +
                    (minOf(3.0 * 2.0.pow(pollFailures), 30.0) * 1000).toLong()
            } else {
                onLog?.invoke("реалтайм: ${if (src == Src.SAFETY) "" else ""} /state не получен (HTTP ${st})")
            }
            if (pendingReconnectPoll && wsConnected && !pollInFlight && running) {
                pendingReconnectPoll = false
                startPoll(Src.RECONNECT)
            }
        }
    }

    /** Candidate score-bearing keys in `/state`, tried in order before falling back to a key list. */
    private fun scoreSummary(json: JSONObject): String {
        val candidates = listOf("score", "scores", "points", "result", "sets", "teams")
        for (k in candidates) {
            val v = json.opt(k) ?: continue
            if (v != JSONObject.NULL) return "$k=${v.toString().take(80)}"
        }
        // Not found. Show top-level keys that are NOT the noisy volatile ones, so the log reveals what
        // the schema actually calls the score.
        val noise = setOf("now_ms", "reverb", "music", "theme")
        val keys = json.keys().asSequence().filter { it !in noise }.sorted().take(8).toList()
        return "(поле счёта не найдено; ключи: ${keys.joinToString(",")})"
    }

    /**
     * Apply one state payload from a Reverb push or a `/state` poll: capture channel and Reverb
     * settings, drop Reverb frames for another channel or with a repeated `seq` and any frame with an
     * old `seq` (unless the frame is a reset), notify the callbacks, and schedule snapshots when the
     * state changed.
     */
    private fun handleState(json: JSONObject, src: Src) {
        if (!running) return

        // Capture the channel and Reverb coordinates; fields the server omits keep what is known.
        if (channelKey == null) {
            json.optString("channel_key").takeIf { it.isNotEmpty() && it != "null" }?.let { channelKey = it }
        }
        if (channelName == null) {
            json.optString("channel").takeIf { it.isNotEmpty() && it != "null" }?.let { channelName = it }
        }
        if (reverbKey == null) {
            (json.optJSONObject("reverb")?.optString("key")?.takeIf { it.isNotEmpty() && it != "null" }
                ?: json.optString("reverb_key").takeIf { it.isNotEmpty() && it != "null" })
                ?.let { reverbKey = it }
        }
        json.optJSONObject("reverb")
            ?.optString("host")?.takeIf { it.isNotEmpty() && it != "null" }
            ?.let { reverbHost = it }
        json.optJSONObject("reverb")
            ?.optInt("port", 0)?.takeIf { it > 0 }?.let { reverbPort = it }
        json.optJSONObject("reverb")
            ?.optString("scheme")?.takeIf { it.isNotEmpty() && it != "null" }
            ?.lowercase()?.let { reverbScheme = it }
        startReverbIfPossible()

        val seq: Long? = if (json.has("seq") && !json.isNull("seq")) json.optLong("seq") else null
        val mode = json.optString("mode", "?")
        val label = "seq=" + (seq ?: "") + "" + mode + "" + scoreSummary(json)
        val prevSeq: Long? = lastSeq.takeIf { it != Long.MIN_VALUE }
        val matchId: Any? = json.optJSONObject("match")?.opt("")?.takeIf { it != JSONObject.NULL }
        val rawMode = json.optString("mode", "")
        // A new match, a splash/off screen or seq 0 restarts the sequence.
        val reset = hadState &&
            (matchId != lastMatchId || rawMode == "splash" || rawMode == "off" || seq == 0L)

        if (src == Src.REVERB) {
            val frameKey = json.optString("channel_key").takeIf { it.isNotEmpty() && it != "null" }
            val ownKey = channelKey
            if (frameKey != null && ownKey != null && frameKey != ownKey) {
                onLog?.invoke("реалтайм: событие Reverb $label → НЕ применено: другой канал ($frameKey)")
                return
            }
            if (!reset && seq != null && prevSeq != null) {
                if (seq < prevSeq) {
                    onLog?.invoke("реалтайм: событие Reverb " + label + "" + seq + " < " + prevSeq + ")")
                    return
                }
                if (seq == prevSeq) {
                    onLog?.invoke("реалтайм: событие Reverb " + label + "")
                    return
                }
            }
        }
        // A poll answered after a newer push carries an older state; it is not applied either.
        if (src != Src.REVERB && !reset && seq != null && prevSeq != null && seq < prevSeq) return
        if (reset && seq != null && prevSeq != null && seq < prevSeq) {
            onLog?.invoke("реалтайм: сброс (матч " + (lastMatchId ?: "") + "" + (matchId ?: "") + "" +
                rawMode + ", seq " + prevSeq + "" + seq + "")
        }
        hadState = true
        lastMatchId = matchId

        val modeUntil = json.optDouble("mode_until", Double.NaN)
        val nowMs = json.optDouble("now_ms", Double.NaN)
        val counting = !modeUntil.isNaN() && !nowMs.isNaN() && modeUntil > nowMs
        countdownActive = counting
        val countdown: Int? = if (counting) ((modeUntil - nowMs) / 1000.0).toInt() else null
        val corner = json.optJSONObject("theme")?.optString("corner")?.takeIf { it.isNotEmpty() }
            ?: json.optString("corner").takeIf { it.isNotEmpty() }
        onMode?.invoke(json.optString("mode", "?"), countdown, json.optBoolean("manual", false))
        onMusic?.invoke(MusicState.fromJson(json.optJSONObject("music")))
        onCorner?.invoke(corner)

        val stateSig = if (json.has("seq")) json.optLong("seq").hashCode()
            else Regex("").replace(json.toString(), "").hashCode()
        val changed = stateSig != lastStateSig
        if (seq != null) lastSeq = seq

        when (src) {
            Src.REVERB -> onLog?.invoke("реалтайм: событие Reverb $label → применено" +
                (if (changed) ", снимок табло запланирован" else " (без изменений)"))
            Src.SAFETY -> if (changed) onLog?.invoke(
                "реалтайм: пропущено событие Reverb, догнал по /state (seq " + (prevSeq ?: "") + "" +
                    (seq ?: "") + ") " + label)
            Src.RECONNECT -> onLog?.invoke("реалтайм: /state после (пере)подключения Reverb: " + label +
                (if (changed) "" + (prevSeq ?: "") + "" + (seq ?: "") + ")" else " — без изменений"))
            Src.FALLBACK -> if (changed) onLog?.invoke("реалтайм: /state (резервный опрос) $label → применено")
        }

        if (changed) {
            pendingVisualLabel = "" + (seq ?: "")
            pendingVisualAt = SystemClock.elapsedRealtime()
            pendingVisualBaseline = lastImageSig
            lastStateSig = stateSig
            eventDetectedAt = SystemClock.elapsedRealtime()
            periodicInterval = 1000L
            unchangedPeriodic = 0
            main.postDelayed({ snapshot(isEvent = true) }, 250)
            main.postDelayed({ snapshot(isEvent = true) }, 800)
        }
        if (src == Src.REVERB || changed) pushStateToPage(json, seq)
    }

    /** Where a state payload came from. */
    private enum class Src { REVERB, FALLBACK, SAFETY, RECONNECT }

    private fun snapshot(isEvent: Boolean, periodic: Boolean = false) {
        // An unavailable page is reported to the host instead of being drawn.
        if (httpStatus >= 400) { onUnavailable?.invoke(httpStatus); return }
        if (!running) return
        // While the page is still loading nothing is drawn; only the per-minute summary counts it,
        // so a WebView that never loads stays visible from the console.
        if (!pageReady) { statSkipNotReady++; return }
        // A WebView outside a window is not drawn either.
        if (!webView.isAttachedToWindow) { statSkipNotAttached++; return }
        // Only ever one snapshot in flight; an event snapshot retries shortly.
        if (busy) {
            if (isEvent) main.postDelayed({ snapshot(isEvent = true) }, 50)
            return
        }
        busy = true
        val t0 = SystemClock.elapsedRealtime()
        snapStartedAt = t0; hangLogged = false
        // The reaction time is claimed once, by the first event snapshot after the state change.
        val detectedAt = if (isEvent) eventDetectedAt else 0L
        if (isEvent) eventDetectedAt = 0L
        try {
            val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            Canvas(bmp).also { webView.draw(it) }
            val t1 = SystemClock.elapsedRealtime()
            val drawMs = t1 - t0
            val reactionMs = if (detectedAt > 0) (t1 - detectedAt).toDouble() else null
            val centerA = centerAlpha(bmp)
            val contentPct = contentPercent(bmp)
            val sample = Sample(drawMs.toDouble(), reactionMs, centerA, contentPct)
            bmp.getPixels(pixels, 0, W, 0, 0, W, H)
            val changed = pixels.contentHashCode() != lastImageSig

            // Adaptive cadence: burn battery only while the picture actually moves.
            if (periodic) {
                if (changed) { unchangedPeriodic = 0; periodicInterval = 1000L }
                else if (++unchangedPeriodic >= 3) periodicInterval = 5000L
            }

            // Diagnostic for "why is the image stuck": the picture hash before and after this snapshot.
            statSnapshots++; if (drawMs > statMaxMs) statMaxMs = drawMs
            if (isEvent && verbose) onLog?.invoke("табло: снимок по событию [draw(Canvas)]: " +
                "хэш до=${Integer.toHexString(lastImageSig)}" + "" + Integer.toHexString(pixels.contentHashCode()) + "" +
                (if (changed) "картинка новая" else "картинка та же"))

            if (changed) {
                statChanged++
                // A state change that landed: report how long the picture lagged it.
                pendingVisualLabel?.let { label ->
                    if (pixels.contentHashCode() != pendingVisualBaseline) {
                        val lag = t1 - pendingVisualAt
                        if (lag > 2_000) onLog?.invoke(
                            "табло: картинка изменилась через ${"".format(lag / 1000.0)} с после события (${label})")
                        pendingVisualLabel = null
                    }
                }
            }
            lastImageSig = pixels.contentHashCode()
            onImage?.invoke(bmp, sample)
            return
        } catch (t: Throwable) {
            // A failed draw must not leave the board frozen: retry shortly and keep ticking.
            statFailed++
            Log.w(TAG, "overlay snapshot failed: $t")
            onLog?.invoke("табло: снимок табло не удался ($t), перезапущен")
            main.postDelayed({ snapshot(isEvent = false, periodic = true) }, 300)
        } finally {
            val ms = SystemClock.elapsedRealtime() - t0
            if (hangLogged) onLog?.invoke("табло: снимок, зависший ранее, завершился через ${ms}")
            snapStartedAt = 0L; hangLogged = false
            busy = false
        }
    }

    /** Alpha of the central pixel of a drawn frame. */
    private fun centerAlpha(b: Bitmap): Int = Color.alpha(b.getPixel(b.width / 2, b.height / 2))

    /** Share of a coarse 96x54 grid whose pixels are visible (alpha > 16), 0..100. */
    private fun contentPercent(b: Bitmap): Int {
        var hits = 0
        val cols = 96; val rows = 54
        for (r in 0 until rows) for (c in 0 until cols) {
            if (Color.alpha(b.getPixel(b.width / cols * c, b.height / rows * r)) > 16) hits++
        }
        return hits * 100 / (cols * rows)
    }

    /** One frame's measurements, handed along with the bitmap (see [onImage]). */
    class Sample(
        /** Time spent in `draw()`, ms. */
        val snapshotMs: Double,
        /** Time from the state change to this frame, ms; null for frames not triggered by one. */
        val eventToFrameMs: Double?,
        /** The overlay's alpha at the center, read from the painted pixels. */
        val centerAlpha: Int,
        /** Share of the frame painted, 0..100. */
        val contentPct: Int,
    )

    companion object {
        const val W = 1920; const val H = 1080
        private const val TAG = "Stream"

        /** Accepts https overlays on the service domain, plus emulator/localhost hosts over http or
         *  https when [allowDebugHosts] is set; null for anything else. */
        fun create(ctx: Context, urlString: String, allowDebugHosts: Boolean): OverlaySnapshotter? {
            val uri = try {
                Uri.parse(urlString.trim())
            } catch (e: Exception) {
                return null
            }
            val host = uri.host ?: return null
            val allowed = uri.scheme == "https" && host.endsWith("scoreboard.example") ||
                allowDebugHosts && (uri.scheme == "http" || uri.scheme == "https") &&
                (host == "10.0.2.2" || host == "localhost")
            if (!allowed) return null
            return OverlaySnapshotter(ctx, uri.toString())
        }
    }
}
