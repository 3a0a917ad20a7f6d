/*
 * Exposes native actions to the Capacitor web layer: starting a watch recording after a
 * server-side consent check, requesting Health Connect permissions and reading workouts. The
 * recording path checks consent with the WebView's cookies. If there is no consent, it shows a
 * dialog and, on acceptance, posts consent. It then creates a server session, messages every
 * connected Wear node and resolves with the ids. The permission path either resolves at once or
 * launches the system permission screen, whose result returns through the activity callback, which
 * re-reads the grants. All blocking network and Health Connect work runs in one shared IO-backed
 * scope.
 */
package club.melrobex.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.PermissionController
import club.melrobex.app.wear.WearApiClient
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.wearable.Wearable
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

@CapacitorPlugin(name = "ActivityBridge")
class ActivityBridgePlugin : Plugin() {

    /**
     * Shared by every plugin method. SupervisorJob keeps one failed coroutine from cancelling the
     * others. Dispatchers.IO lets the blocking HttpURLConnection calls run off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The single origin used for consent URLs, the cookie lookup, the Origin and Referer headers
     * and the details link.
     */
    private val base = "https://courtapp.example"

    @PluginMethod
    fun startWatchRecording(call: PluginCall) {
        // A missing key yields the default 0, which is rejected below together with negative
        // values; for example, -3 is rejected.
        val occurrenceId = call.getInt("occurrenceId", 0) ?: 0
        if (occurrenceId <= 0) {
            call.reject("occurrenceId required")
            return
        }
        scope.launch {
            // Any non-200 answer or any exception counts as no consent, so the user sees the
            // dialog instead of getting an error.
            val hasConsent = checkConsent()
            if (hasConsent) {
                doStartWatchRecording(occurrenceId, call)
            } else {
                val activity = getActivity()
                // The AlertDialog must be built on the main thread, so the dialog is posted to the
                // UI thread from the IO coroutine.
                activity?.runOnUiThread {
                    showConsentDialog(
                        onAccepted = {
                            scope.launch {
                                val posted = postConsent()
                                // Recording starts only after the server accepted the consent POST
                                // with a 2xx status.
                                if (posted) {
                                    doStartWatchRecording(occurrenceId, call)
                                } else {
                                    call.reject("consent_post_failed")
                                }
                            }
                        },
                        onDeclined = { call.reject("consent_declined") }
                    )
                }
            }
        }
    }

    /**
     * The server session is created first. If createSessionForOccurrence returns null, nothing is
     * sent to the watch and the call is rejected.
     */
    private suspend fun doStartWatchRecording(occurrenceId: Int, call: PluginCall) {
        val client = WearApiClient.getInstance(context)
        val sessionId = client.createSessionForOccurrence(occurrenceId)
        if (sessionId == null) {
            call.reject("Failed to create session on server")
            return
        }

        // Отправляем команду на Wear через Wearable Message API
        try {
            // If no node is connected, no message is sent and the call still resolves with the
            // session.
            val nodes = Wearable.getNodeClient(context).connectedNodes.await()
            // The JSON carries type, occurrence_id and session_id, and Kotlin's toByteArray
            // encodes it as UTF-8.
            val payload = JSONObject(mapOf(
                "type" to "startCommand",
                "occurrence_id" to occurrenceId,
                "session_id" to sessionId
            )).toString().toByteArray()
            // Messages go out one node at a time. An exception at one node skips the remaining
            // nodes and lands in the catch below.
            nodes.forEach { node ->
                Wearable.getMessageClient(context)
                    .sendMessage(node.id, "/melrobex/startCommand", payload)
                    .await()
            }
        } catch (e: Exception) {
            // Watch delivery failure is only logged; JS still receives the created session.
            Log.w("ActivityBridge", "Wear startCommand failed: ${e.message}")
        }

        val result = JSObject()
        result.put("session_id", sessionId)
        result.put("occurrence_id", occurrenceId)
        call.resolve(result)
    }

    // ── Consent ───────────────────────────────────────────────────────────

    private fun checkConsent(): Boolean {
        // The WebView's cookies for the origin make the native request carry the web user's
        // session; null becomes empty, and then no Cookie header is sent.
        val cookieString = CookieManager.getInstance().getCookie(base) ?: ""
        return try {
            val url = URL("$base/api/activity/consent")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Origin", base)
                setRequestProperty("User-Agent", "MelroBexApp")
                if (cookieString.isNotEmpty()) {
                    setRequestProperty("Cookie", cookieString)
                }
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            // disconnect runs in finally, so the connection is released whether reading the status
            // succeeds or throws.
            val code = try { connection.responseCode } finally { connection.disconnect() }
            Log.d("ActivityBridge", "checkConsent → $code")
            // Only exactly 200 means consent; for example, 204 or 401 both give false.
            code == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Log.e("ActivityBridge", "checkConsent error: ${e.message}")
            false
        }
    }

    private fun postConsent(): Boolean {
        val cookieString = CookieManager.getInstance().getCookie(base) ?: ""
        // Extract XSRF-TOKEN to send as X-XSRF-TOKEN header
        val xsrfToken = cookieString.split(";")
            .map { it.trim() }
            .find { it.startsWith("XSRF-TOKEN=") }
            ?.let { URLDecoder.decode(it.substringAfter("XSRF-TOKEN="), "UTF-8") }
            ?: ""
        return try {
            val url = URL("$base/api/activity/consent")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Origin", base)
                setRequestProperty("Referer", "$base/")
                setRequestProperty("User-Agent", "MelroBexApp")
                if (cookieString.isNotEmpty()) {
                    setRequestProperty("Cookie", cookieString)
                }
                if (xsrfToken.isNotEmpty()) {
                    setRequestProperty("X-XSRF-TOKEN", xsrfToken)
                }
                // doOutput is required to write the "{}" body.
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            val code = try {
                // The writer is closed before responseCode is read; reading the code sends the
                // request and waits for the reply.
                OutputStreamWriter(connection.outputStream).use { it.write("{}") }
                connection.responseCode
            } finally { connection.disconnect() }
            Log.d("ActivityBridge", "postConsent → $code")
            // Any 2xx status counts as success here, which is looser than checkConsent's exact
            // 200.
            code in 200..299
        } catch (e: Exception) {
            Log.e("ActivityBridge", "postConsent error: ${e.message}")
            false
        }
    }

    private fun showConsentDialog(onAccepted: () -> Unit, onDeclined: () -> Unit) {
        // Without an activity no dialog can be shown, so this is treated as a decline and the call
        // is rejected.
        val activity = activity ?: run { onDeclined(); return }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.consent_title))
            .setMessage(activity.getString(R.string.consent_message))
            .setPositiveButton(activity.getString(R.string.consent_btn_allow)) { _, _ ->
                onAccepted()
            }
            .setNeutralButton(activity.getString(R.string.consent_btn_details)) { _, _ ->
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("$base/personal_data_agreement#health-data")
                    )
                )
            }
            .setNegativeButton(activity.getString(R.string.consent_btn_cancel)) { _, _ ->
                onDeclined()
            }
            .setCancelable(false)
            .show()
    }

    // ── Health Connect ────────────────────────────────────────────────────

    @PluginMethod
    fun requestHealthConnectPermissions(call: PluginCall) {
        val manager = HealthConnectManager(context)
        // Availability is checked synchronously, so an unsupported device is rejected before any
        // coroutine starts.
        if (!manager.isAvailable()) {
            call.reject("health_connect_unavailable", "Health Connect not available on this device")
            return
        }
        scope.launch {
            try {
                val granted = manager.getGrantedPermissions()
                val needed = manager.permissions
                // Every required permission must be present, and a partial grant still launches
                // the request. An empty required set resolves true at once.
                val allGranted = needed.all { it in granted }
                if (allGranted) {
                    withContext(Dispatchers.Main) {
                        call.resolve(JSObject().put("granted", true))
                    }
                    return@launch
                }

                // The Health Connect contract builds the system intent. Capacitor routes its
                // result to the method named in the string below.
                val contract = PermissionController.createRequestPermissionResultContract()
                val intent = contract.createIntent(context, manager.permissions)
                withContext(Dispatchers.Main) {
                    // Capacitor keeps the call and hands it to the named callback when the
                    // permission screen returns.
                    startActivityForResult(call, intent, "healthConnectPermissionResult")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    call.reject("health_connect_error", e.message)
                }
            }
        }
    }

    @ActivityCallback
    private fun healthConnectPermissionResult(call: PluginCall?, result: ActivityResult) {
        // A null call leaves nothing to answer.
        if (call == null) return
        scope.launch {
            try {
                val manager = HealthConnectManager(context)
                val granted = manager.getGrantedPermissions()
                val allGranted = manager.permissions.all { it in granted }
                withContext(Dispatchers.Main) {
                    call.resolve(JSObject().put("granted", allGranted))
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    call.resolve(JSObject().put("granted", false))
                }
            }
        }
    }

    @PluginMethod
    fun getHealthConnectWorkouts(call: PluginCall) {
        // Defaults to 30 days when the key is absent.
        val daysBack = call.getInt("daysBack", 30) ?: 30
        val manager = HealthConnectManager(context)
        if (!manager.isAvailable()) {
            call.reject("health_connect_unavailable", "Health Connect not available")
            return
        }
        scope.launch {
            try {
                val workouts = manager.getWorkouts(daysBack)
                val jsArray = JSArray()
                for (workout in workouts) {
                    val obj = JSObject()
                    // Each value is copied by its runtime type: String, Int, Double or List. Any
                    // other type, such as Long or null, is dropped silently.
                    for ((key, value) in workout) {
                        when (value) {
                            is String -> obj.put(key, value)
                            is Int -> obj.put(key, value)
                            is Double -> obj.put(key, value)
                            is List<*> -> {
                                // The list is assumed to hold string-keyed maps. Within each item
                                // only Int and String values are kept.
                                @Suppress("UNCHECKED_CAST")
                                val list = value as List<Map<String, Any>>
                                val arrJs = JSArray()
                                for (item in list) {
                                    val itemObj = JSObject()
                                    for ((k, v) in item) {
                                        when (v) {
                                            is Int -> itemObj.put(k, v)
                                            is String -> itemObj.put(k, v)
                                        }
                                    }
                                    arrJs.put(itemObj)
                                }
                                obj.put(key, arrJs)
                            }
                        }
                    }
                    jsArray.put(obj)
                }
                // The call is answered on the main thread after the query finishes on IO.
                withContext(Dispatchers.Main) {
                    call.resolve(JSObject().put("workouts", jsArray))
                }
            } catch (e: Exception) {
                // Any query or conversion failure is logged and then reported to JS with its
                // message.
                Log.e("ActivityBridge", "getHealthConnectWorkouts error: ${e.message}")
                withContext(Dispatchers.Main) {
                    call.reject("health_connect_query_failed", e.message)
                }
            }
        }
    }
}
