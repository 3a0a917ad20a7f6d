/*
 * Holds volume levels and on/off switches for three audio layers, plus an input key, read once
 * from SharedPreferences at construction. Changing a field affects memory only; save writes all
 * seven values back in one asynchronous apply. By default each layer is at full volume and
 * switched on, and there is no input key.
 */
package club.melrobex.app.stream

import android.content.Context
import android.content.SharedPreferences

/**
 * Уровни и тумблеры аудио-слоёв, хранятся в SharedPreferences `stream_audio`.
 * volatile — читаются и меняются из разных потоков.
 */
class StreamAudioPrefs(private val ctx: Context) {
    private val p = ctx.getSharedPreferences("stream_audio", Context.MODE_PRIVATE)
    @Volatile var hallVolume = p.getFloat("hallVol", 1f)
    @Volatile var hallOn = p.getBoolean("hallOn", true)
    @Volatile var extVolume = p.getFloat("extVol", 1f)
    @Volatile var extOn = p.getBoolean("extOn", true)
    @Volatile var musicVolume = p.getFloat("musicVol", 1f)
    @Volatile var musicOn = p.getBoolean("musicOn", true)
    @Volatile var inputKey: String? = p.getString("inputKey", null)

    fun save() {
        p.edit()
            .putFloat("hallVol", hallVolume)
            .putFloat("extVol", extVolume)
            .putBoolean("hallOn", hallOn)
            .putBoolean("extOn", extOn)
            .putFloat("musicVol", musicVolume)
            .putBoolean("musicOn", musicOn)
            .putString("inputKey", inputKey)
            .apply()
    }
}
