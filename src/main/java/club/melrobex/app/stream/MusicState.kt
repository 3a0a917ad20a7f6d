/*
 * Builds the broadcaster's music state from JSON, using defaults for missing fields, accepting
 * volume either as a fraction or as a value above 1, and clamping it into 0..1.
 */
package club.melrobex.app.stream

import org.json.JSONObject
import kotlin.math.max

/** Состояние музыки вещателя. */
class MusicState(
    val url: String,  // может быть пустым
    val play: Boolean,
    val volume: Float,   // 0..1
    val fadeMs: Int
) {
    companion object {
        /** null, если [j] == null. */
        fun fromJson(j: JSONObject?): MusicState? {
            if (j == null) return null
            var v = j.optDouble("volume", 1.0)
            if (v.isNaN()) v = 1.0
            // Values above 1 are read as a percentage: 80 becomes 0.8, while 150 becomes 1.5 and
            // is then clamped to 1.
            if (v > 1.0) v /= 100.0
            val url = j.optString("url", "")
            val play = j.optBoolean("play", false)
            return MusicState(
                url = url,
                play = play,
                volume = v.coerceIn(0.0, 1.0).toFloat(),
                fadeMs = max(0, j.optInt("fade_ms", 2000))
            )
        }
    }
}
