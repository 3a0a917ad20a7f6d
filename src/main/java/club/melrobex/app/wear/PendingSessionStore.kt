package club.melrobex.app.wear

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Хранилище неотправленных сессий в SharedPreferences `wear_pending_sessions`:
 * одна запись на сессию, ключ — localId, значение — JSON. Переживает перезапуск приложения.
 */
class PendingSessionStore(context: Context) {

    /**
     * Uses the application context, so an activity is never kept.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("wear_pending_sessions", Context.MODE_PRIVATE)

    /**
     * Пишет синхронно (commit): сессия должна лежать на диске до первого обращения к сети.
     * Повторное сохранение с тем же localId заменяет запись.
     */
    fun save(session: PendingSession) {
        val json = JSONObject().apply {
            put("localId",          session.localId)
            put("startedAt",        session.startedAt)
            put("stoppedAt",        session.stoppedAt)
            put("hrSamples",        session.hrSamples)
            put("jumps",            session.jumps)
            put("steps",            session.steps)
            put("activeEnergyKcal", session.activeEnergyKcal)
            // JSONObject.NULL keeps the key present, and parse reads it back as null through
            // isNull.
            put("occurrenceId",     session.occurrenceId ?: JSONObject.NULL)
        }
        // commit() blocks until the record is written, so the session survives even if the process
        // dies during the upload that follows.
        prefs.edit().putString(session.localId, json.toString()).commit()
    }

    /**
     * Все ещё не отправленные сессии, от старых к новым.
     */
    fun loadAll(): List<PendingSession> =
        prefs.all.values.mapNotNull { raw ->
            // A record that no longer parses is skipped rather than failing every resume.
            runCatching { parse(JSONObject(raw as String)) }
                .onFailure { Log.w(TAG, "[PendingStore] bad record: ${it.message}") }
                .getOrNull()
        }.sortedBy { it.startedAt }

    /**
     * Сессия отправлена — удаляем её запись, больше она не попадёт в [loadAll].
     */
    fun markUploaded(localId: String) {
        // Synchronous like save. An unknown localId changes nothing.
        prefs.edit().remove(localId).commit()
    }

    /**
     * A missing field or a wrong type throws here; loadAll catches it and skips that record.
     */
    private fun parse(o: JSONObject) = PendingSession(
        localId          = o.getString("localId"),
        startedAt        = o.getLong("startedAt"),
        stoppedAt        = o.getLong("stoppedAt"),
        hrSamples        = o.getJSONArray("hrSamples"),
        jumps            = o.getJSONArray("jumps"),
        steps            = o.getInt("steps"),
        activeEnergyKcal = o.getDouble("activeEnergyKcal"),
        occurrenceId     = if (o.isNull("occurrenceId")) null else o.getInt("occurrenceId"),
    )

    private companion object {
        // Shares its log tag with WearApiClient.
        const val TAG = "WearApiClient"
    }
}
