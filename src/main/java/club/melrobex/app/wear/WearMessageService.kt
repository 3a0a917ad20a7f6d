package club.melrobex.app.wear

import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONException
import org.json.JSONObject

/**
 * Сообщения часов (Wearable Message API, пути /melrobex/…) → WearApiClient.
 * Тело — JSON, как у /melrobex/startCommand, которую шлёт ActivityBridgePlugin.
 */
class WearMessageService : WearableListenerService() {

    /**
     * One process-wide client receives every path.
     */
    override fun onMessageReceived(event: MessageEvent) {
        val client = WearApiClient.getInstance(this)
        // Only JSONException is caught: a missing t0, samples or jumps array, or a body that is
        // not JSON, drops the message with a warning.
        try {
            when (event.path) {
                "/melrobex/start"   -> client.handleStart(body(event).getDouble("t0"))
                "/melrobex/samples" -> client.handleSamples(body(event).getJSONArray("samples"))
                "/melrobex/jumps"   -> client.handleJumps(body(event).getJSONArray("jumps"))
                "/melrobex/stop"    -> body(event).let {
                    // Absent fields take handleStop's defaults (0), which finalize leaves out.
                    client.handleStop(it.optDouble("kcal", 0.0), it.optInt("steps", 0), it.optInt("expected_jumps", 0))
                }
                // Other paths (the phone's own /melrobex/startCommand among them) are not ours.
                else -> Log.d(TAG, "ignored ${event.path}")
            }
        } catch (e: JSONException) {
            Log.w(TAG, "bad message ${event.path}: ${e.message}")
        }
    }

    /**
     * The message payload is read as UTF-8 JSON.
     */
    private fun body(event: MessageEvent) = JSONObject(String(event.data, Charsets.UTF_8))

    private companion object {
        const val TAG = "WearMessageService"
    }
}
