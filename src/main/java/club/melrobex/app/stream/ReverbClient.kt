package club.melrobex.app.stream

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Минимальный клиент протокола Pusher (Reverb): подписывается на [channel]
 * и передаёт события `state` в [onState].
 *
 *  - watchdog шлёт `pusher:ping` после тишины длиннее activity_timeout, а по
 *    тишине длиннее activity_timeout + 30 с переподключается сам;
 *  - onMessage/onFailure/onClosed — события конкретной генерации сокета
 *    (stale-сокеты после reconnect игнорируются);
 *  - backoff: 2^попытка (с), потолок 30 с, плюс джиттер до 0,8 с.
 */
class ReverbClient(private val url: String, private val channel: String) {

    /** Подписка на канал активна (true) или потеряна (false). */
    var onConnection: ((Boolean) -> Unit)? = null
    /** data события `state`. */
    var onState: ((JSONObject) -> Unit)? = null
    /** Короткая строка для лога (с префиксом `reverb: `). */
    var onLog: ((String) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 disables it; idle detection is left to the watchdog's ping and silence
     * checks.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    private var ws: WebSocket? = null
    /**
     * Bumped on each connect, drop and stop; listener callbacks compare their captured value with
     * it and drop stale events.
     */
    private var generation = 0
    private var subscribed = false
    private var stopped = true
    private var attempt = 0
    private var lastReceivedAt = 0L
    private var pingSent = false
    private var activityTimeoutMs = 30_000L
    private var foreignEvents = 0

    private val watchdog = object : Runnable {
        override fun run() {
            if (stopped) return
            val silence = System.currentTimeMillis() - lastReceivedAt
            // With the default 30 s timeout, a ping goes out after 30 s of silence and a reconnect
            // happens after 60 s; checks run every 5 s. While a reconnect waits out its backoff
            // there is no socket, and that wait is not silence to act on again.
            if (silence > activityTimeoutMs + 30_000L && ws != null) {
                log("тишина ${silence / 1000} с — переподключение")
                dropAndReconnect()
            } else if (silence > activityTimeoutMs && !pingSent && subscribed) {
                pingSent = true
                send("pusher:ping", JSONObject())
            }
            main.postDelayed(this, 5_000)
        }
    }

    /** Идемпотентно: повторный старт при живой сессии игнорируется. */
    fun start() = main.post {
        // Everything runs on the main looper, so these fields are touched from one thread only and
        // need no locking.
        if (!stopped) return@post
        stopped = false
        attempt = 0
        connect()
        main.postDelayed(watchdog, 5_000)
    }

    /** Корректно завершает (без переподключения). */
    fun stop() = main.post {
        stopped = true
        main.removeCallbacks(watchdog)
        generation++            // любое событие старого сокета игнорируется
        ws?.close(1000, null)
        ws = null
        if (subscribed) {
            subscribed = false
            onConnection?.invoke(false)
        }
    }

    private fun connect() {
        if (stopped) return
        val gen = ++generation
        subscribed = false
        pingSent = false
        // Reset so the watchdog counts silence from this attempt and not from the previous socket.
        lastReceivedAt = System.currentTimeMillis()
        ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post {
                    if (gen == generation) handle(webSocket, text)
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post {
                    if (gen == generation) {
                        log("связь потеряна: ${t.javaClass.simpleName}${response?.let { " HTTP ${it.code}" } ?: ""}")
                        dropAndReconnect()
                    }
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post {
                    if (gen == generation) {
                        log("соединение закрыто: $code")
                        dropAndReconnect()
                    }
                }
            }
        })
    }

    private fun send(event: String, data: JSONObject) {
        ws?.send(JSONObject().put("event", event).put("data", data).toString())
    }

    private fun handle(socket: WebSocket, text: String) {
        // Any frame, even one that fails to parse, counts as activity and re-arms the ping.
        lastReceivedAt = System.currentTimeMillis()
        pingSent = false
        val msg = try { JSONObject(text) } catch (_: Exception) { return }
        val event = msg.optString("event")
        val data = parse(msg.opt("data"))
        when (event) {
            "pusher:connection_established" -> {
                // The server value is in seconds; 5 or less is ignored and the previous value
                // stays, e.g. 120 gives 120 000 ms.
                data?.optLong("activity_timeout", 30)
                    ?.takeIf { it > 5 }
                    ?.let { activityTimeoutMs = it * 1000 }
                send("pusher:subscribe", JSONObject().put("channel", channel))
            }
            "pusher_internal:subscription_succeeded" -> {
                // Repeated confirmations do not re-fire onConnection or reset the backoff.
                if (subscribed) return
                subscribed = true
                attempt = 0
                log("подписка на $channel активна")
                onConnection?.invoke(true)
            }
            "pusher:ping" -> send("pusher:pong", JSONObject())
            "pusher:error" -> {
                val code = data?.optInt("code") ?: 0
                log("ошибка сервера $code: ${data?.optString("message")}")
                // 4000-4099 — останавливаемся без переподключения (закрываем сами).
                if (code in 4000..4099) {
                    stopped = true
                    main.removeCallbacks(watchdog)
                    socket.close(1000, null)
                    ws = null
                    if (subscribed) {
                        subscribed = false
                        onConnection?.invoke(false)
                    }
                }
            }
            else -> when {
                (event == "state" || event == ".state" ||
                    event.endsWith(".state") || event.endsWith("\\state")) && data != null ->
                    onState?.invoke(data)
                event == "state" || event == ".state" ||
                    event.endsWith(".state") || event.endsWith("\\state") ->
                    // `.state` с неразобранным data — иначе событие пропало бы без следа.
                    log("событие «$event»: не удалось разобрать data")
                // Other protocol events are dropped silently and do not use up the 20-entry log
                // limit.
                event.startsWith("pusher") -> Unit
                // Прочие события (не более 20) попадают в лог, чтобы расхождения
                // имени события были видны.
                foreignEvents < 20 -> {
                    foreignEvents++
                    log("получено событие «$event» (не state) — пропущено")
                }
            }
        }
    }

    private fun parse(raw: Any?): JSONObject? = when (raw) {
        is String -> try { JSONObject(raw) } catch (_: Exception) { null }
        is JSONObject -> raw
        else -> null
    }

    private fun dropAndReconnect() {
        if (stopped) return
        // The generation is bumped before cancel() so the onFailure that cancel triggers is
        // treated as stale.
        generation++
        ws?.cancel()
        ws = null
        if (subscribed) {
            subscribed = false
            onConnection?.invoke(false)
        }
        // Attempt 0 waits about 1 s, attempt 3 about 8 s, attempt 5 and later 30 s, plus up to 0.8
        // s of jitter.
        val wait = (min(2.0.pow(attempt), 30.0) * 1000 + Math.random() * 800).toLong()
        attempt++
        log("повторное подключение через ${wait / 1000} с (попытка $attempt)")
        main.postDelayed({ connect() }, wait)
    }

    private fun log(t: String) { onLog?.invoke("reverb: $t") }
}
