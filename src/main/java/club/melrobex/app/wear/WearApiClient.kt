/*
 * Uploads workout data recorded on the watch to a web backend over HTTP POST, reusing the cookies
 * and XSRF token held by the app's WebView CookieManager. One shared instance registers the device
 * if needed, opens a session, and streams heart-rate and jump batches while also buffering them in
 * memory. On stop it hands a snapshot to PendingSessionStore and then sends finalize. retryUpload
 * later replays a stored session: it creates the session, then posts samples, jumps and finalize
 * in that order. Every network call goes through the blocking post on the IO coroutine scope, and
 * the mutable session state is guarded by the instance monitor.
 */
package club.melrobex.app.wear

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance, which passes in the
 * application context.
 */
class WearApiClient private constructor(private val context: Context) {

    private val base = "https://courtapp.example"
    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the others on this scope,
     * and Dispatchers.IO suits post, which blocks on the network.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Cached after the first successful registration in ensureDevice. It stays null after a
     * failure, so the next call tries again.
     */
    @Volatile private var deviceId:   Int? = null
    /**
     * The server id of the live session. While it is null, handleSamples, handleJumps and
     * handleStop return at once. handleStart sets it only after its background create call
     * succeeds, so batches that arrive earlier are dropped.
     */
    @Volatile private var sessionId:  Int? = null

    /**
     * Keeps a copy of every sample sent during the session, so handleStop can persist them
     * whatever happened to the individual sample posts.
     */
    private var hrSampleBuffer      = JSONArray()
    private var jumpBuffer          = JSONArray()
    private var sessionStartTime    = 0L
    private var currentOccurrenceId: Int? = null   // null = без урока
    // Стабильный UUID сессии — не меняется до конца сессии в приложении.
    // При retry передаётся тот же localId.
    @Volatile private var sessionLocalId: String? = null

    // ── Public interface ─────────────────────────────────────────────────────

    /**
     * Начать сессию автоматически — без явного training_id.
     * Создаёт сессию с occurrence_id = null.
     */
    @Synchronized
    fun handleStart(t0: Double) {
        hrSampleBuffer      = JSONArray()
        jumpBuffer          = JSONArray()
        sessionStartTime    = System.currentTimeMillis()
        currentOccurrenceId = null
        // UUID в uppercase
        val lid = UUID.randomUUID().toString().uppercase()
        // Copied into a local value so the coroutine below uses this start's id even if the field
        // is replaced later.
        sessionLocalId = lid
        val startMs = sessionStartTime

        // Device registration and session creation run in the background, and handleStart returns
        // without waiting.
        scope.launch {
            val did = ensureDevice() ?: return@launch
            val sid = createSession(did, lid, startMs)
            if (sid != null) {
                // Written under the same monitor that the handle* methods hold.
                synchronized(this@WearApiClient) { sessionId = sid }
                Log.d(TAG, "Session created: $sid localId=$lid")
            }
        }
    }

    /**
     * Создать сессию для указанного occurrence_id.
     * Возвращает session_id или null при ошибке.
     */
    suspend fun createSessionForOccurrence(occurrenceId: Int): Int? {
        val lid = UUID.randomUUID().toString().uppercase()
        val startMs = System.currentTimeMillis()
        val did = ensureDevice() ?: return null

        // post calls its callback before it returns, so sid is already settled by the check below.
        // optInt yields 0 when the key is missing, so only a failed or non-JSON response leaves
        // sid null.
        var sid: Int? = null
        post("/api/activity/sessions", JSONObject().apply {
            put("occurrence_id", occurrenceId)
            put("device_id",     did)
            put("local_id",      lid)
            // The server takes seconds with a fraction, so 1500 ms is sent as 1.5.
            put("started_at",    startMs / 1000.0)
        }) { sid = it?.optInt("session_id") }

        if (sid != null) {
            // The id, occurrence, local id and start time are replaced together, so the handle*
            // methods never see a mix of two sessions.
            synchronized(this) {
                sessionId      = sid
                currentOccurrenceId = occurrenceId
                sessionLocalId = lid
                sessionStartTime = startMs
            }
        }
        return sid
    }

    @Synchronized
    fun handleSamples(batch: JSONArray) {
        val sid = sessionId ?: return
        // Each element is appended to the buffer, and the same batch object is also posted as is.
        for (i in 0 until batch.length()) hrSampleBuffer.put(batch.optJSONObject(i))
        scope.launch {
            post("/api/activity/sessions/$sid/samples",
                 JSONObject().put("samples", batch)) { Log.d(TAG, "samples accepted=${it?.optInt("accepted")}") }
        }
    }

    @Synchronized
    fun handleJumps(batch: JSONArray) {
        val sid = sessionId ?: return
        // Works the same way as handleSamples, but uses jumpBuffer and the jumps endpoint.
        for (i in 0 until batch.length()) jumpBuffer.put(batch.optJSONObject(i))
        scope.launch {
            post("/api/activity/sessions/$sid/jumps",
                 JSONObject().put("jumps", batch)) { Log.d(TAG, "jumps accepted=${it?.optInt("accepted")}") }
        }
    }

    @Synchronized
    fun handleStop(kcal: Double = 0.0, steps: Int = 0, expectedJumps: Int = 0) {
        val sid = sessionId ?: return

        // Snapshot всех данных СИНХРОННО — до любого сброса
        val snapHr        = JSONArray(hrSampleBuffer.toString())
        val snapJumps     = JSONArray(jumpBuffer.toString())
        val snapStart     = sessionStartTime
        val snapOccurrence = currentOccurrenceId
        hrSampleBuffer  = JSONArray()
        jumpBuffer      = JSONArray()
        // Clearing the id before the coroutine starts turns later batches, and a second stop, into
        // no-ops.
        sessionId       = null
        // Falls back to a fresh id when no local id was set, so the pending entry always has a
        // key.
        val lid = sessionLocalId ?: UUID.randomUUID().toString().uppercase()
        sessionLocalId  = null

        // The data is persisted before any network call, so an upload that fails partway still
        // leaves it on disk for retryUpload.
        val store = PendingSessionStore(context)

        scope.launch {
            val pending = PendingSession(
                localId            = lid,
                startedAt          = snapStart,
                stoppedAt          = System.currentTimeMillis(),
                hrSamples          = snapHr,
                jumps              = snapJumps,
                steps              = steps,
                activeEnergyKcal   = kcal,
                occurrenceId       = snapOccurrence,
            )

            // Сохраняем данные локально ДО любого обращения к сети
            store.save(pending)
            Log.d(TAG, "[PendingStore] сессия сохранена localId=$lid")

            // Строим тело finalize из сохранённых данных
            val body = JSONObject().apply {
                // Zero and negative values are left out of the body rather than sent.
                if (kcal  > 0) put("active_energy_kcal", kcal)
                if (steps > 0) put("steps", steps)
                if (expectedJumps > 0) put("expected_jump_count", expectedJumps)
            }

            // sid was captured under the lock above. markUploaded runs only on a 2xx response
            // whose body parses as JSON.
            post("/api/activity/sessions/$sid/finalize", body) {
                Log.d(TAG, "finalized: $it")
                if (it != null) {
                    store.markUploaded(lid)
                    Log.d(TAG, "[PendingStore] uploaded localId=$lid")
                }
            }
        }
    }

    // ── Retry upload ──────────────────────────────────────────────────────────

    /**
     * Попытаться загрузить ранее сохранённую (pending) сессию.
     * Создаёт сессию с тем же localId.
     * При успехе отправляет finalize и вызывает markUploaded.
     * При любой ошибке сессия остаётся pending.
     */
    fun retryUpload(session: PendingSession, store: PendingSessionStore) {
        scope.launch {
            val did = ensureDevice() ?: run {
                Log.d(TAG, "[PendingStore] retryUpload: no device")
                return@launch
            }

            // Uppercased to match the format of the ids generated in this class.
            val lid = session.localId.uppercase()
            val startEpoch = session.startedAt / 1000.0   // ms → epoch секунды

            var sid: Int? = null
            post("/api/activity/sessions", JSONObject().apply {
                // JSONObject.NULL sends the key as an explicit JSON null when the stored session
                // had no occurrence.
                put("occurrence_id", session.occurrenceId ?: JSONObject.NULL)
                put("device_id",     did)
                put("local_id",      lid)
                put("started_at",    startEpoch)
            }) { sid = it?.optInt("session_id") }

            // The session stays pending and can be retried again later.
            if (sid == null) {
                Log.d(TAG, "[PendingStore] retryUpload: create session failed")
                return@launch
            }
            Log.d(TAG, "[PendingStore] retryUpload: session $sid created")

            // post синхронный, поэтому samples и jumps уходят до finalize
            if (session.hrSamples.length() > 0) {
                // Results of the sample and jump posts are ignored, so finalize is sent even if
                // they fail.
                post("/api/activity/sessions/$sid/samples",
                     JSONObject().put("samples", session.hrSamples)) { }
            }

            if (session.jumps.length() > 0) {
                post("/api/activity/sessions/$sid/jumps",
                     JSONObject().put("jumps", session.jumps)) { }
            }

            // Finalize
            val body = JSONObject().apply {
                if (session.activeEnergyKcal > 0) put("active_energy_kcal", session.activeEnergyKcal)
                if (session.steps > 0)            put("steps", session.steps)
            }

            // markUploaded receives the stored localId exactly as given, not the uppercased copy.
            post("/api/activity/sessions/$sid/finalize", body) {
                Log.d(TAG, "[PendingStore] retryUpload: session $sid finalized")
                if (it != null) store.markUploaded(session.localId)
            }
        }
    }

    // ── API calls ─────────────────────────────────────────────────────────────

    private suspend fun ensureDevice(): Int? {
        // Once a device id has been obtained, no further registration requests are made.
        deviceId?.let { return it }
        var result: Int? = null
        post("/api/activity/devices", JSONObject().apply {
            // The same fixed identity is sent on every registration.
            put("name", "Wear OS Watch"); put("ble_identifier", "wear-os"); put("protocol", "healthkit")
        }) { result = it?.optInt("device_id") }
        // Only a non-null result is cached.
        return result?.also { deviceId = it }
    }

    private suspend fun createSession(deviceId: Int, localId: String, startedAtMs: Long): Int? {
        var result: Int? = null
        post("/api/activity/sessions", JSONObject().apply {
            // An explicit null means the session is not tied to a lesson.
            put("occurrence_id", JSONObject.NULL)
            put("device_id",     deviceId)
            put("local_id",      localId)
            put("started_at",    startedAtMs / 1000.0)   // ms → epoch секунды для сервера
        }) { result = it?.optInt("session_id") }
        return result
    }

    /**
     * HTTP-запрос через WebView session (cookies + XSRF-токен).
     */
    fun post(path: String, body: JSONObject, cb: (JSONObject?) -> Unit) {
        // The cookie header string for the base URL, or empty when the WebView holds no cookies.
        val rawCookies    = CookieManager.getInstance().getCookie(base) ?: ""

        // Picks the XSRF-TOKEN pair out of the semicolon-separated list, for example from "a=1;
        // XSRF-TOKEN=x%3D".
        val xsrfRaw   = rawCookies.split(";").map { it.trim() }.firstOrNull { it.startsWith("XSRF-TOKEN=") }

        try {
            // The cookie value is URL-decoded for the header, so "x%3D" becomes "x=". It is empty
            // when the cookie is absent.
            val csrfToken = xsrfRaw?.substringAfter("XSRF-TOKEN=")?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
            val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type",     "application/json")
                setRequestProperty("Accept",           "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Origin",           base)
                setRequestProperty("Referer",          "$base/")
                setRequestProperty("User-Agent",       "MelroBexApp")
                // Headers whose values are empty are skipped rather than sent blank.
                if (rawCookies.isNotEmpty()) setRequestProperty("Cookie", rawCookies)
                if (csrfToken.isNotEmpty())  setRequestProperty("X-XSRF-TOKEN", csrfToken)
                doOutput       = true
                // Each of connect and read gets a 15-second limit, so a single call can block for
                // up to roughly 30 seconds.
                connectTimeout = 15_000
                readTimeout    = 15_000
            }
            try {
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                Log.d(TAG, "POST $path → $code")
                // Only 2xx responses are read. A body that is not JSON also reaches the callback
                // as null.
                if (code in 200..299) {
                    val text = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
                    cb(runCatching { JSONObject(text) }.getOrNull())
                } else {
                    cb(null)
                }
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.e(TAG, "POST $path error: ${e.message}")
            // Bad URLs, timeouts and I/O errors all reach the caller as a null result instead of
            // an exception.
            cb(null)
        }
    }

    companion object {
        private const val TAG = "WearApiClient"

        @Volatile private var instance: WearApiClient? = null
        /**
         * Double-checked locking on the volatile field creates exactly one instance even when
         * threads race.
         */
        fun getInstance(context: Context): WearApiClient =
            instance ?: synchronized(this) {
                instance ?: WearApiClient(context.applicationContext).also { instance = it }
            }
    }
}
