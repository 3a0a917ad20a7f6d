package club.melrobex.app.wear

import org.json.JSONArray

/**
 * Завершённая сессия с часов, сохранённая локально до успешной отправки на сервер.
 * Времена — epoch в миллисекундах.
 */
data class PendingSession(
    val localId: String,
    val startedAt: Long,
    val stoppedAt: Long,
    val hrSamples: JSONArray,
    val jumps: JSONArray,
    val steps: Int,
    val activeEnergyKcal: Double,
    val occurrenceId: Int?,   // null = без урока
)
