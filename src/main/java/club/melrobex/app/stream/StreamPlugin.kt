/*
 * The Stream plugin lets the page run a live broadcast with a scoreboard overlay, mixed audio and
 * local recording. start builds an overlay snapshotter, an audio mixer and a stream client on the
 * main thread. It wires the overlay's callbacks into the client, the mixer and page events, and
 * keeps all three in fields that the other plugin methods read. Both stop and a new start tear the
 * session down through release. startRecord and stopRecord need a started client: the first writes
 * an MP4 into the app's movies folder, and the second remuxes it and copies it to the gallery or
 * leaves it in that folder.
 */
package club.melrobex.app.stream

import android.content.ContentValues
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import club.melrobex.app.BuildConfig
import club.melrobex.app.R
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.pedro.library.StreamClient
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Capacitor-плагин `Stream`, регистрируется в MainActivity.
 *
 * Связывает табло ([OverlaySnapshotter]), звук ([AudioMixerSource]) и запись
 * ([FragmentedRecordController], [Remux]) с клиентом трансляции. События странице:
 * `mode`, `unavailable`, `notice`.
 */
@CapacitorPlugin(name = "Stream")
class StreamPlugin : Plugin() {

    /**
     * Set together by start and cleared together by release; null means no session is running, and
     * the recording and audio methods reject in that case.
     */
    private var overlay: OverlaySnapshotter? = null
    private var mixer: AudioMixerSource? = null
    private var client: StreamClient? = null
    /**
     * Non-null only from a successful startRecord until stopRecord or release; stopRecord reads it
     * as the sign that a recording is running.
     */
    private var recordFile: File? = null
    /**
     * Kept from the last startRecord, GALLERY by default; stopRecord still answers FOLDER when the
     * gallery copy fails.
     */
    private var recordDest = RecordDest.GALLERY

    /** Папка записей приложения (она же назначение FOLDER). */
    private val recordDir: File
        get() = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(context.filesDir, "recordings")

    /**
     * Calling start again replaces the previous session, because release is its first step; the
     * call is answered from the main thread.
     */
    @PluginMethod
    fun start(call: PluginCall) = bridge.executeOnMainThread {
        // The WebView of the overlay is made and torn down on the main thread.
        release()
        // A missing overlayUrl reaches create as an empty string; a null snapshotter rejects the
        // call before any mixer or client is made.
        val ov = OverlaySnapshotter.create(context, call.getString("overlayUrl", "")!!, BuildConfig.DEBUG)
            ?: return@executeOnMainThread call.reject(context.getString(R.string.stream_status_bad_overlay_link))
        // The client takes the mixer as its audio source and audio is prepared here; video is
        // prepared only in startRecord.
        val m = AudioMixerSource(context, StreamAudioPrefs(context))
        val c = StreamClient(m)
        c.prepareAudio()
        // Each image the overlay produces becomes the client's overlay bitmap; the second callback
        // argument is not used.
        ov.onImage = { bmp, _ -> c.setOverlay(bmp) }
        ov.onMusic = { m.applyMusic(it) }
        ov.onMode = { mode, countdown, manual ->
            notifyListeners("mode", JSObject().put("mode", mode).put("countdown", countdown).put("manual", manual))
        }
        // Overlay and mixer states reach the page as the unavailable and notice events.
        ov.onUnavailable = { notifyListeners("unavailable", JSObject().put("status", it)) }
        m.onNotice = { notifyListeners("notice", JSObject().put("message", it)) }
        overlay = ov; mixer = m; client = c
        // The snapshotter draws only a WebView in a window: laid out at its size behind the page's.
        (bridge.webView.parent as ViewGroup).addView(ov.webView, 0,
            ViewGroup.LayoutParams(OverlaySnapshotter.W, OverlaySnapshotter.H))
        // The three keys are passed as they are, null when the call lacks them.
        ov.configureRealtime(call.getString("channelKey"), call.getString("reverbKey"), call.getString("reverbUrl"))
        ov.start()
        m.startMonitor()
        // Without a url the overlay and audio still run and no broadcast starts; recording can
        // still use this client.
        call.getString("url")?.let { c.startStream(it) }
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) = bridge.executeOnMainThread {
        // Resolves even when nothing was started, since release skips null fields.
        release()
        call.resolve()
    }

    /** Останавливает эфир и запись, освобождает табло и микшер. */
    private fun release() {
        // Recording stops before the stream, and the overlay and mixer are released after the
        // client. A recording still running is only forgotten here, not remuxed or saved.
        client?.stopRecord()
        client?.stopStream()
        overlay?.teardown()
        mixer?.shutdown()
        overlay = null; mixer = null; client = null; recordFile = null
    }

    @PluginMethod
    fun startRecord(call: PluginCall) {
        // Each option must equal an enum name exactly, with P1080, H264 and GALLERY as defaults;
        // any other text gives null and rejects the call before anything changes.
        val quality = RecordQuality.entries.find { it.name == call.getString("quality", "P1080") }
        val codec = RecordCodec.entries.find { it.name == call.getString("codec", "H264") }
        val dest = RecordDest.entries.find { it.name == call.getString("dest", "GALLERY") }
        if (quality == null || codec == null || dest == null) return call.reject("unknown quality, codec or dest")
        val c = client ?: return call.reject(context.getString(R.string.stream_notice_rec_start_failed))
        // The folder is created first so that both the space check and the new file have it.
        val dir = recordDir.apply { mkdirs() }
        // Example: 400 000 000 free bytes is below the 500 000 000 limit, so the call is rejected.
        if (RecordingStorageSpace.free(dir) < MIN_FREE_BYTES) {
            return call.reject(context.getString(R.string.stream_notice_low_space))
        }
        // The name carries the local start time to the second; Locale.US keeps the digits ASCII.
        val file = File(dir, "rec_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".mp4")
        c.setRecordController(FragmentedRecordController())
        // The video size comes from the chosen quality; HEVC selects the HEVC MIME type, and any
        // other codec selects AVC.
        c.prepareVideo(quality.width, quality.height,
            if (codec == RecordCodec.HEVC) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC)
        // Only an IOException is turned into a rejection; recordFile and recordDest are set only
        // after startRecord returns.
        try {
            c.startRecord(file.path, null)
        } catch (e: IOException) {
            return call.reject(context.getString(R.string.stream_notice_rec_start_failed))
        }
        recordFile = file; recordDest = dest
        call.resolve()
    }

    /** Останавливает запись, перепаковывает её и сохраняет; отвечает, куда она легла. */
    @PluginMethod
    fun stopRecord(call: PluginCall) {
        val c = client
        val file = recordFile
        if (c == null || file == null) return call.reject("not recording")
        c.stopRecord()
        // Cleared before remuxing, so a second stopRecord is rejected as not recording.
        recordFile = null
        // Без перепаковки остаётся исходный фрагментированный файл.
        val out = Remux.run(file)?.also { file.delete() } ?: file
        // Any exception from saveToGallery counts as a failed copy; the page then gets FOLDER and
        // the path, even though it asked for GALLERY.
        val uri = if (recordDest == RecordDest.GALLERY) runCatching { saveToGallery(out) }.getOrNull() else null
        if (uri != null) {
            // After a successful copy the app's file is deleted, so the gallery entry is the only
            // copy left.
            out.delete()
            call.resolve(JSObject().put("dest", RecordDest.GALLERY.name).put("uri", uri.toString()))
        } else {
            call.resolve(JSObject().put("dest", RecordDest.FOLDER.name).put("path", out.path))
        }
    }

    /**
     * Inserts a MediaStore video entry and copies the file's bytes into it; a null insert result
     * throws IOException.
     */
    private fun saveToGallery(file: File): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // From API 29 the entry goes under Movies/MelroBex by relative path; before that, DATA
            // gives an absolute path in the public Movies folder with the same file name.
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/MelroBex")
            } else @Suppress("DEPRECATION") run {
                put(MediaStore.Video.Media.DATA, File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), file.name).path)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("insert failed")
        // use closes both streams, even when the copy throws.
        resolver.openOutputStream(uri)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
        return uri
    }

    @PluginMethod
    fun getAudio(call: PluginCall) {
        val m = mixer ?: return call.reject("not started")
        call.resolve(audioState(m))
    }

    @PluginMethod
    fun setAudio(call: PluginCall) {
        val m = mixer ?: return call.reject("not started")
        // null inputKey — автоматический выбор микрофона. With inputKey the mic settings belong to the
        // chosen input, as the mixer resolves it on reopening.
        val ext = if (call.data.has("inputKey")) {
            m.selectInput(call.getString("inputKey"))
            m.selectedInput().let { it != null && !it.builtIn }
        } else m.externalSelected
        // The mic fields go to the external or the hall settings depending on ext; each field
        // changes only when the call carries it.
        call.getFloat("micVolume")?.let { if (ext) m.prefs.extVolume = it else m.prefs.hallVolume = it }
        call.getBoolean("micOn")?.let { if (ext) m.prefs.extOn = it else m.prefs.hallOn = it }
        call.getFloat("musicVolume")?.let { m.prefs.musicVolume = it }
        call.getBoolean("musicOn")?.let { m.prefs.musicOn = it }
        // Saved once, after all changes are applied.
        m.prefs.save()
        // Only a call that carries the musicUrl key changes fallbackUrl.
        if (call.data.has("musicUrl")) m.fallbackUrl = call.getString("musicUrl")
        call.resolve(audioState(m))
    }

    /**
     * Same answer shape for getAudio and setAudio. Mic values are read from the mixer and music
     * volume and on/off from the saved prefs; floats are sent as doubles.
     */
    private fun audioState(m: AudioMixerSource) = JSObject().apply {
        put("inputs", JSArray(m.inputs().map {
            JSObject().put("key", it.key).put("name", it.name).put("builtIn", it.builtIn).put("bluetooth", it.bluetooth)
        }))
        put("selected", m.selectedInput()?.key)
        put("micVolume", m.micVolume.toDouble())
        put("micOn", m.micOn)
        put("micLevel", m.micLevel.toDouble())
        put("micAvailable", m.micAvailable)
        put("externalSelected", m.externalSelected)
        put("musicVolume", m.prefs.musicVolume.toDouble())
        put("musicOn", m.prefs.musicOn)
        put("musicLevel", m.musicLevel.toDouble())
        put("musicPlaying", m.musicPlaying)
        put("fallbackUrl", m.fallbackUrl)
    }

    private companion object {
        /** Меньше этого свободного места запись не начинается. */
        const val MIN_FREE_BYTES = 500_000_000L
    }
}
