package club.melrobex.app.stream

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import club.melrobex.app.R
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Fuente de audio de salida para RootEncoder: mezcla el micro local (interno o externo)
 * con la música en un solo track estéreo de 48 kHz, con ducking (VOX).
 *
 *  - Mic: AudioRecord directo (source MIC, o VOICE_COMMUNICATION si es Bluetooth)
 *    + setPreferredDevice para el micro elegido. Se reabre al cambiar de micro.
 *  - Música: [MusicPlayer] (track derivado del MusicState).
 *  - VOX: si el micro externo supera DUCK_DB, la música baja a DUCK_GAIN durante DUCK_HOLD_MS.
 *  - Sin micro o desconectado → el stream SIGUE con la música; el micro
 *    se reintenta cada 2s.
 */
class AudioMixerSource(
    private val ctx: Context,
    val prefs: StreamAudioPrefs,
) : AudioSource() {

    companion object {
        private const val TAG = "Stream"
        private const val RATE = 48000
        private const val FRAME = 960                 // 20ms @48k
        private const val DUCK_DB = -38f
        /**
         * Equals 20*log10(0.251), about -12 dB of attenuation on the music while ducked.
         */
        private const val DUCK_GAIN = 0.251f
        private const val DUCK_HOLD_MS = 500L
    }

    // --- API para la UI ---
    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var sink: GetMicrophoneData? = null
    @Volatile private var alive = false
    private var thread: Thread? = null
    private var rec: AudioRecord? = null
    private var recRate = RATE
    private var btRouted = false
    private var nextOpenAt = 0L
    @Volatile private var routeDirty = true
    var onDevicesChanged: (() -> Unit)? = null
    var onNotice: ((String) -> Unit)? = null
    private val music = MusicPlayer(ctx)

    @Volatile private var musicState: MusicState? = null      // play/volume/fade de la toma
    /** Fallback de "música ambiente" elegida manualmente.
     *  Solo se usa si la toma actual no trae url propia y pide reproducir (play). */
    @Volatile var fallbackUrl: String? = null
    @Volatile var micLevel = 0f                       // 0..1 para el medidor de la UI
        private set
    @Volatile var musicLevel = 0f
        private set
    @Volatile var micAvailable = false
        private set
    @Volatile var musicPlaying = false
        private set
    @Volatile var externalSelected = false            // ¿el mic activo es externo?
        private set

    private var duckNow = 1f
    @Volatile private var duckUntil = 0L
    private var fadeGain = 0f                         // real (0→1) con el fade aplicado

    // --- RootEncoder AudioSource ---
    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean) = true
    /**
     * start also starts the capture loop. stop only detaches the sink, so mixing and the meters
     * keep running for the UI.
     */
    override fun start(getMicrophoneData: GetMicrophoneData) { sink = getMicrophoneData; startMonitor() }
    override fun stop() { sink = null }
    override fun release() {}
    override fun isRunning() = sink != null

    // --- lifecycle independiente del encoder ---
    @Synchronized fun startMonitor() {
        if (alive) return
        alive = true
        am.registerAudioDeviceCallback(deviceCallback, main)
        thread = Thread({ loop() }, "stream-audio-mixer").apply {
            priority = Thread.MAX_PRIORITY; start()
        }
    }
    /**
     * Clears alive first so the loop exits, and waits for it: a restart then never runs beside the
     * old loop, and a Bluetooth route the loop was opening is released below. The loop closes the
     * recorder itself once it leaves.
     */
    @Synchronized fun shutdown() {
        if (!alive) return
        alive = false
        runCatching { am.unregisterAudioDeviceCallback(deviceCallback) }
        thread?.run { interrupt(); join() }; thread = null
        music.release()
        releaseBtRoute()
    }

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            onDevicesChanged?.invoke()
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            // Voltear a automático solo si el desconectado ERA el micro elegido y ya no está.
            if (prefs.inputKey != null &&
                removedDevices.any { keyOf(it) == prefs.inputKey } &&
                inputs().none { it.key == prefs.inputKey }) {
                prefs.inputKey = null; prefs.save(); routeDirty = true
                onNotice?.invoke(ctx.getString(R.string.stream_notice_mic_unplugged))
            }
            onDevicesChanged?.invoke()
        }
    }

    // --- selector de entrada ---
    private fun keyOf(d: AudioDeviceInfo) = "${d.type}:${d.productName}"

    fun inputs(): List<AudioInputInfo> {
        val out = ArrayList<AudioInputInfo>()
        var builtinTaken = false
        for (d in am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            val builtIn = d.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
            val bt = d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                (Build.VERSION.SDK_INT >= 31 && d.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
            val other = d.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                d.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                d.type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
                d.type == AudioDeviceInfo.TYPE_LINE_DIGITAL
            if (!builtIn && !bt && !other) continue
            // Una sola fila de micro interno.
            if (builtIn) { if (builtinTaken) continue; builtinTaken = true }
            val label = when {
                builtIn -> ctx.getString(R.string.stream_mic_builtin)
                else -> d.productName?.toString().orEmpty().ifBlank {
                    ctx.getString(R.string.stream_mic_external)
                }
            }
            out += AudioInputInfo(keyOf(d), label, builtIn, bt, d)
        }
        // The sort is stable, so external devices keep the order the system lists them in.
        return out.sortedByDescending { it.builtIn }   // interno primero
    }

    fun selectedInput(): AudioInputInfo? {
        val all = inputs()
        // Falls back to the built-in mic, then to any input, when the saved key is no longer
        // present.
        return all.firstOrNull { it.key == prefs.inputKey }
            ?: all.firstOrNull { it.builtIn }
            ?: all.firstOrNull()
    }

    fun selectInput(key: String?) {
        prefs.inputKey = key; prefs.save()
        routeDirty = true
        onDevicesChanged?.invoke()
    }

    var micVolume: Float
        get() = if (externalSelected) prefs.extVolume else prefs.hallVolume
        set(v) {
            if (externalSelected) prefs.extVolume = v else prefs.hallVolume = v
            prefs.save()
        }
    var micOn: Boolean
        get() = if (externalSelected) prefs.extOn else prefs.hallOn
        set(v) {
            if (externalSelected) prefs.extOn = v else prefs.hallOn = v
            prefs.save()
        }

    // --- música ---
    fun applyMusic(s: MusicState?) {
        musicState = s
        val fromToma = s?.url?.takeIf { it.isNotEmpty() }
        // La url de la toma manda sobre el fallback de "música ambiente".
        val url = fromToma ?: fallbackUrl?.takeIf { s?.play == true }
        if (url != null) music.ensureTrack(url)
    }

    // --- bucle de captura + mezcla (~50 iter/s) ---
    private fun resolveDevice(): AudioInputInfo? = selectedInput()

    private fun releaseBtRoute() {
        if (!btRouted) return
        btRouted = false
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
            else @Suppress("DEPRECATION") run { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    private fun closeRecord() {
        runCatching { rec?.stop() }
        runCatching { rec?.release() }
        rec = null
    }

    /** Abre el grabador según el micro elegido. false = sin micro (se reintenta luego). */
    private fun openRecord(): Boolean {
        closeRecord(); micAvailable = false
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) return false
        val input = resolveDevice()
        // The choice is made from the resolved device, so automatic selection counts as external
        // when no built-in mic is present.
        externalSelected = input != null && !input.builtIn
        // Any earlier Bluetooth routing is undone before every open, so switching from a Bluetooth
        // mic to another input restores MODE_NORMAL.
        releaseBtRoute()
        val bt = input?.bluetooth == true
        if (bt) {
            try {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= 31) {
                    am.setCommunicationDevice(input!!.device)
                } else @Suppress("DEPRECATION") run {
                    am.startBluetoothSco(); am.isBluetoothScoOn = true
                }
                btRouted = true
                // This sleep blocks the mixer thread, so no frames are sent to the sink during
                // those 600 ms.
                Thread.sleep(600)   // margen para que se levante la ruta Bluetooth
            } catch (e: Exception) { Log.w(TAG, "bt route: $e") }
        }
        val source = if (bt) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                     else MediaRecorder.AudioSource.MIC
        // Rates are tried from best to worst. The first one that initializes and actually enters
        // RECORDING is kept, and any other rate is resampled to 48 kHz in loop.
        for (r in intArrayOf(RATE, 44100, 16000, 8000)) {
            val min = AudioRecord.getMinBufferSize(r, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) continue
            val cand = runCatching {
                // r/5*2 is the byte size of 200 ms of 16-bit mono audio, for example 19200 bytes
                // at 48 kHz.
                AudioRecord(source, r, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, r / 5 * 2))
            }.getOrNull() ?: continue
            if (cand.state != AudioRecord.STATE_INITIALIZED) { cand.release(); continue }
            if (input != null) cand.setPreferredDevice(input.device)
            if (runCatching { cand.startRecording() }.isFailure) { cand.release(); continue }
            if (cand.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                cand.release(); continue
            }
            rec = cand; recRate = r; micAvailable = true
            Log.i(TAG, "audio: mic opened rate=$r dev=${input?.name} bt=$bt")
            return true
        }
        return false
    }

    private fun loop() {
        val capBuf = ShortArray(FRAME * 6)               // búfer de captura
        val micF = FloatArray(FRAME)
        val pcm = ShortArray(FRAME * 2)
        val out = ByteArray(FRAME * 2 * 2)
        var lastTick = System.nanoTime()
        while (alive) {
            val tickStart = System.nanoTime()
            try {
                // reabrir si cambió el micro o si no hay mic y toca reintento
                if (routeDirty || (rec == null && System.currentTimeMillis() >= nextOpenAt)) {
                    // The flag is cleared before opening, so a change that arrives while
                    // openRecord runs marks it dirty again and causes another reopen.
                    routeDirty = false
                    if (!openRecord()) nextOpenAt = System.currentTimeMillis() + 2000
                    onDevicesChanged?.invoke()
                }
                // captura: ~20ms de audio nativo → 960 muestras mono 48k
                java.util.Arrays.fill(micF, 0f)
                val r = rec
                if (r != null) {
                    // Samples to read for 20 ms at the opened rate: 48000 gives 960, 44100 gives
                    // 882, 16000 gives 320 and 8000 gives 160. All of these fit in capBuf (5760),
                    // so the cap never shortens a frame.
                    val need = (FRAME * recRate / RATE).coerceAtMost(capBuf.size)
                    var got = 0
                    // Stops reading as soon as the route changes, so a new mic takes effect within
                    // one frame. A partial frame then fails got >= need and that frame goes out as
                    // mic silence.
                    while (got < need && alive && !routeDirty) {
                        val n = r.read(capBuf, got, need - got)
                        // A failed read closes the recorder and sets nextOpenAt to 0, so the next
                        // iteration tries to reopen at once instead of waiting 2 s.
                        if (n <= 0) { Log.w(TAG, "audio: read=$n, reopen"); closeRecord(); nextOpenAt = 0; break }
                        got += n
                    }
                    if (got >= need) {
                        if (recRate == RATE) {
                            for (i in 0 until FRAME) micF[i] = capBuf[i] / 32768f
                        } else {   // interpolación lineal N→48k
                            for (i in 0 until FRAME) {
                                // Maps the output index 0..959 onto 0..need-1, so the first and
                                // last samples line up exactly. At 16 kHz, i = 959 lands on pos
                                // 319, and i1 is clamped to stay inside the captured data.
                                val pos = i * (need - 1f) / (FRAME - 1f)
                                val i0 = pos.toInt(); val i1 = minOf(i0 + 1, need - 1)
                                val f = pos - i0
                                micF[i] = (capBuf[i0] * (1 - f) + capBuf[i1] * f) / 32768f
                            }
                        }
                    }
                } else {
                    // With no mic there is no blocking read, so this sleep paces the loop to about
                    // 20 ms per frame.
                    val elapsed = (System.nanoTime() - lastTick) / 1_000_000
                    if (elapsed < 20) Thread.sleep(20 - elapsed)
                }
                lastTick = System.nanoTime()

                // --- ganancias ---
                val micGain = if (micOn) micVolume else 0f
                var micSq = 0f
                for (i in 0 until FRAME) { micF[i] *= micGain; micSq += micF[i] * micF[i] }
                val micDb = db(sqrt(micSq / FRAME))
                // VOX: solo el micro externo dispara el ducking
                if (externalSelected && micOn && micGain > 0f && micDb > DUCK_DB) {
                    duckUntil = System.currentTimeMillis() + DUCK_HOLD_MS
                }
                val micLevelNow = level01(micDb)

                val ms = musicState
                val wantMusic = ms?.play == true && prefs.musicOn && music.ready
                // A missing fadeMs means 2 s. The 0.05 s floor limits the step to 0.4 per frame
                // and avoids dividing by zero.
                val fadeSec = ((ms?.fadeMs ?: 2000) / 1000f).coerceAtLeast(0.05f)
                // Each iteration is one 20 ms frame, hence 0.02 per second of fade. With the
                // default 2000 ms the step is 0.01, so a full fade in or out takes 100 frames,
                // about 2 s.
                fadeGain = if (wantMusic) (fadeGain + 0.02f / fadeSec).coerceAtMost(1f)
                           else (fadeGain - 0.02f / fadeSec).coerceAtLeast(0f)
                val duckTarget = if (externalSelected && micOn &&
                    System.currentTimeMillis() < duckUntil) DUCK_GAIN else 1f
                // ataque rápido / recuperación lenta
                duckNow = if (duckNow > duckTarget) maxOf(duckTarget, duckNow - 0.099866666f)
                          else minOf(duckTarget, duckNow + 0.018724998f)
                val musicGain = (ms?.volume ?: 1f) * fadeGain *
                    (if (prefs.musicOn) prefs.musicVolume else 0f) * duckNow

                // música
                var musicSq = 0f
                java.util.Arrays.fill(pcm, 0)
                // Music keeps being read while fadeGain > 0, so the fade-out stays audible after
                // play stops.
                if (wantMusic || fadeGain > 0f) {
                    music.read(pcm, FRAME)
                    for (i in 0 until FRAME * 2) {
                        val s = pcm[i] / 32768f * musicGain
                        musicSq += s * s
                    }
                }
                musicPlaying = fadeGain > 0.01f
                val musicLevelNow = level01(db(sqrt(musicSq / (FRAME * 2))))

                // mezcla → PCM16 estéreo
                for (i in 0 until FRAME) {
                    val m = micF[i]
                    val l = clip(m + pcm[i * 2] / 32768f * musicGain)
                    val rr = clip(m + pcm[i * 2 + 1] / 32768f * musicGain)
                    // Scaling by 32767 keeps +1.0 within Short range after clip. The bytes are
                    // written little-endian, with L and R interleaved per frame.
                    val li = (l * 32767f).toInt(); val ri = (rr * 32767f).toInt()
                    out[i * 4] = li.toByte(); out[i * 4 + 1] = (li shr 8).toByte()
                    out[i * 4 + 2] = ri.toByte(); out[i * 4 + 3] = (ri shr 8).toByte()
                }
                // Meters fall by 0.06 per frame at most, so a full-scale reading decays to zero in
                // about 17 frames (~330 ms).
                micLevel = maxOf(micLevelNow, micLevel - 0.06f)
                musicLevel = maxOf(musicLevelNow, musicLevel - 0.06f)

                // out is reused on every iteration, so the sink receives a copy. The timestamp is
                // in microseconds.
                sink?.inputPCMData(Frame(out.copyOf(), 0, out.size, System.nanoTime() / 1000))
                // si la iteración tardó menos de 18ms, dormir el resto
                val spent = (System.nanoTime() - tickStart) / 1_000_000
                // The pause targets 18 ms, not 20, so the loop stays slightly ahead. With a mic
                // open, the blocking read paces the real rate.
                if (spent < 18) Thread.sleep(18 - spent)
            } catch (e: InterruptedException) { break
            } catch (e: Exception) {
                Log.w(TAG, "audio loop: $e")
                try { Thread.sleep(20) } catch (ie: InterruptedException) { break }
            }
        }
        closeRecord()
    }

    /**
     * Silence is floored at -120 dB so that log10 never sees zero.
     */
    private fun db(rms: Float) = if (rms > 1e-6f) 20f * log10(rms) else -120f
    /**
     * For example, -30 dB maps to 0.5, and anything at or below -60 dB maps to 0.
     */
    private fun level01(db: Float) = ((db + 60f) / 60f).coerceIn(0f, 1f)   // -60dB..0dB → 0..1
    private fun clip(v: Float) = v.coerceIn(-1f, 1f)
}
