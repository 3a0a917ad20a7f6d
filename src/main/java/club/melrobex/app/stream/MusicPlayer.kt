/*
 * Streams a looping music track into a fixed ring of interleaved 48 kHz stereo shorts, which a
 * caller drains with read. ensureTrack starts a daemon worker that downloads the URL into a cache
 * file, decodes it with MediaExtractor and MediaCodec, resamples each decoded buffer, and blocks
 * in write until read frees space. A generation counter ties the threads together: each worker
 * captures it at start, and it stops writing or decoding once release or a newer ensureTrack
 * increments it. lock guards rHead and rSize, and read wakes a waiting writer through notifyAll.
 */
package club.melrobex.app.stream

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.floor
import kotlin.math.max

/**
 * Фоновый муз-плеер вещания. Скачивает дорожку в кэш, декодирует её (MediaExtractor + MediaCodec)
 * в стерео PCM 48 кГц и по кругу кладёт в кольцевой буфер, откуда её забирает [read].
 * Загружает файл [ensureTrack] в фоне; при смене URL — перекачка.
 */
class MusicPlayer(private val ctx: Context) {

    /** Готова ли текущая дорожка к воспроизведению. */
    @Volatile var ready = false
        private set

    /**
     * Monitor guarding rHead and rSize between read and the worker's write; write also waits on it
     * when the ring is full.
     */
    private val lock = Object()
    // ~3c стерео 48k — кольцо шортов (L,R,L,R…).
    private val ring = ShortArray(RATE * 2 * 3)
    /**
     * rHead is the index of the oldest unread short, and rSize is the count of unread shorts, so
     * free space is ring.size - rSize.
     */
    private var rHead = 0
    private var rSize = 0

    private var loadedUrl: String? = null   // дорожка уже в буфере
    @Volatile private var loadingUrl: String? = null
    /**
     * Incremented by release and ensureTrack; a worker whose captured gen differs quits at its
     * next check, so an old track stops writing into the ring after a switch.
     */
    @Volatile private var generation = 0
    /**
     * Wall-clock time in ms before which ensureTrack ignores requests; run sets it 10 s ahead
     * after a failed load.
     */
    private var retryAt = 0L
    private var worker: Thread? = null

    fun release() {
        // Incrementing first makes the worker's gen checks fail; the interrupt wakes it from
        // lock.wait, and the resulting InterruptedException is swallowed in run.
        generation++
        worker?.interrupt()
        ready = false
        // The stopped track is no longer in the buffer, so asking for it again reloads it.
        loadedUrl = null; loadingUrl = null
    }

    /** Гарантирует загрузку [url] (повторно — только при смене). Неблокирующе. */
    fun ensureTrack(url: String) {
        // A URL that is already loaded or still loading starts no new worker, so repeated calls
        // with the same URL do nothing.
        if (url == loadedUrl || url == loadingUrl) return
        // During the back-off after a failure, every URL is ignored, not only the one that failed.
        if (System.currentTimeMillis() < retryAt) return
        // Only http and https URLs are loaded; an empty url falls out here.
        if (!(url.startsWith("http://") || url.startsWith("https://"))) return
        loadingUrl = url
        // The current track's worker stops below, so it counts as loaded no longer.
        loadedUrl = null
        // The old worker may keep running briefly, but its captured gen no longer matches, so it
        // stops at its next check.
        generation++
        val gen = generation
        worker?.interrupt()
        worker = Thread({ run(url, gen) }, "stream-music").apply {
            // A daemon thread does not keep the JVM alive on exit.
            isDaemon = true
            start()
        }
    }

    /** Забрать до frames*2 сэмплов в out (под блокировкой). */
    fun read(out: ShortArray, frames: Int) {
        synchronized(lock) {
            // Copies at most what is buffered, and slots of out past n keep their previous
            // contents; e.g. frames 480 asks for 960 shorts but gets 300 if only 300 are buffered.
            val n = minOf(rSize, frames * 2)
            // Indices wrap around the ring: with size 288000, rHead 287500 and n 960, it reads
            // 287500..287999 then 0..459, leaving rHead at 460.
            for (i in 0 until n) out[i] = ring[(rHead + i) % ring.size]
            rHead = (rHead + n) % ring.size
            rSize -= n
            lock.notifyAll() // место освободилось
        }
    }

    /**
     * Copies data in chunks no larger than the free space, blocking while the ring is full; it
     * returns with the rest unwritten once generation changes.
     */
    private fun write(data: ShortArray, len: Int, gen: Int) {
        var i = 0
        while (i < len) {
            synchronized(lock) {
                // wait(50) rechecks generation every 50 ms even if read never calls notifyAll.
                while (ring.size - rSize <= 0 && gen == generation) lock.wait(50)
                if (gen != generation) return
                val n = minOf(len - i, ring.size - rSize)
                // tail is the first free slot after the unread data.
                val tail = (rHead + rSize) % ring.size
                for (k in 0 until n) ring[(tail + k) % ring.size] = data[i + k]
                rSize += n
                i += n
            }
        }
    }

    private fun cacheFile(url: String): File {
        // The name is the first 10 bytes of the URL's SHA-256 as 20 hex chars; the extension comes
        // from before any query, capped at 5 chars, and is mp3 when there is no dot.
        val h = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .take(10).joinToString("") { "%02x".format(it) }
        val ext = url.substringBefore('?').substringAfterLast('.', "mp3").take(5)
        val dir = File(ctx.cacheDir, "music").apply { mkdirs() }
        return File(dir, "$h.$ext")
    }

    private fun run(url: String, gen: Int) {
        try {
            val f = cacheFile(url)
            // A missing or empty cache file triggers a download to a .part file, renamed
            // afterwards, so an interrupted download leaves only the .part file.
            if (!f.exists() || f.length() == 0L) {
                val tmp = File(f.path + ".part")
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 15000
                }
                try {
                    // A non-2xx status throws IOException, which falls into the generic catch and
                    // starts the retry delay.
                    if (conn.responseCode !in 200..299) throw IOException("http ${conn.responseCode}")
                    conn.inputStream.use { ins -> FileOutputStream(tmp).use { out -> ins.copyTo(out, 65536) } }
                } finally { conn.disconnect() }
                tmp.renameTo(f)
            }
            // release or a newer ensureTrack may have run during the download; the worker then
            // leaves without touching the ring or flags.
            if (gen != generation) return
            // Empties the ring so samples of the previous track are not read after the switch;
            // this is done under lock because read may be running.
            synchronized(lock) { rHead = 0; rSize = 0 }
            loadedUrl = url
            loadingUrl = null
            ready = true
            // Декод в реальном времени: кольцо пополняется по мере того, как его вычитывают.
            decodeLoop(f, gen)
        } catch (ignored: InterruptedException) {
        } catch (e: Exception) {
            Log.w(TAG, "music failed: $e")
            // Only the current generation records a failure, so a stale worker cannot clear the
            // loadingUrl of a newer request.
            if (gen == generation) { loadingUrl = null; retryAt = System.currentTimeMillis() + 10_000; ready = false }
        }
    }

    /** Петля проигрывания: декод с EOS в начало (seek) → бесшовный повтор. */
    private fun decodeLoop(f: File, gen: Int) {
        val ex = MediaExtractor()
        // Not yet made when the file has no audio track or cannot be opened; the finally block
        // below then frees only the extractor (codec.stop() and release() throw and are ignored).
        lateinit var codec: MediaCodec
        try {
            ex.setDataSource(f.path)
            var trackIdx = -1
            var fmt: MediaFormat? = null
            // The first track whose MIME starts with audio/ is decoded; the others are ignored.
            for (i in 0 until ex.trackCount) {
                val fm = ex.getTrackFormat(i)
                if (fm.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { trackIdx = i; fmt = fm; break }
            }
            if (trackIdx < 0 || fmt == null) throw IOException("нет звуковой дорожки")
            ex.selectTrack(trackIdx)
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(fmt, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            // Starts from the container's values and is replaced on INFO_OUTPUT_FORMAT_CHANGED,
            // because decoder output can differ.
            var outRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var outCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // pos is the fractional source-frame position within the current decoded buffer; sL
            // and sR keep the previous buffer's last frame, which stands in for index -1.
            var pos = 0.0
            var sL = 0f; var sR = 0f
            var eos = false
            // 96000 shorts is 48000 stereo frames, one second at RATE; a full buffer is flushed to
            // write inside the loop.
            val buf = ShortArray(96000) // переиспользуемый выходной буфер write()

            while (gen == generation) {
                if (!eos) {
                    // A negative index means no input buffer came free within 10 ms, so feeding is
                    // skipped this pass.
                    val ii = codec.dequeueInputBuffer(10000)
                    if (ii >= 0) {
                        val ibuf = codec.getInputBuffer(ii)!!
                        val sz = ex.readSampleData(ibuf, 0)
                        if (sz >= 0) {
                            codec.queueInputBuffer(ii, 0, sz, ex.sampleTime, 0)
                            ex.advance()
                        } else {
                            // A negative size means the file is exhausted; an empty buffer flagged
                            // as EOS is queued, and feeding stops until the decoder outputs EOS.
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            eos = true
                        }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10000)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    outCh = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (oi >= 0) {
                    val ob = codec.getOutputBuffer(oi)!!
                    val sb = ob.order(ByteOrder.nativeOrder()).asShortBuffer()
                    // info.size is in bytes, and the output is read as 16-bit samples in native
                    // order.
                    val n = info.size / 2
                    val ss = ShortArray(n)
                    sb.position(info.offset / 2); sb.get(ss, 0, n)
                    // Samples are copied into ss so the codec buffer is returned before the
                    // possibly blocking write.
                    codec.releaseOutputBuffer(oi, false)
                    val frames = n / max(1, outCh)
                    // ratio is the number of source frames advanced per output frame; at 44100 Hz
                    // it is 0.91875, so 1024 source frames yield about 1114 output frames.
                    val ratio = outRate.toDouble() / RATE
                    // Ресемплинг линейной интерполяцией из ss в buf (моно/стерео → стерео).
                    var outN = 0
                    // Stops before the last frame so that i0 + 1 stays inside ss.
                    while (pos < frames - 1) {
                        val i0 = floor(pos).toInt(); val fr = (pos - i0).toFloat()
                        val l0 = sampleL(sL, ss, outCh, i0); val l1 = sampleL(sL, ss, outCh, i0 + 1)
                        val r0 = sampleR(sR, ss, outCh, i0); val r1 = sampleR(sR, ss, outCh, i0 + 1)
                        buf[outN++] = (l0 * (1 - fr) + l1 * fr).toInt().toShort()
                        buf[outN++] = (r0 * (1 - fr) + r1 * fr).toInt().toShort()
                        pos += ratio
                        if (outN >= buf.size) { write(buf, outN, gen); outN = 0 }
                    }
                    if (outN > 0) write(buf, outN, gen)
                    sL = sampleL(sL, ss, outCh, frames - 1)
                    sR = sampleR(sR, ss, outCh, frames - 1)
                    // Carries the leftover fraction: if frames is 1024 and pos ends at 1023.4, it
                    // becomes -0.6, and the next buffer interpolates between the saved frame (i0
                    // -1) and frame 0 with fr 0.4.
                    pos -= frames
                    // EOS → перемотка в начало и сброс декодера, петля продолжается.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        // Seeking to the start and flushing the codec restarts decoding; pos 0.0
                        // makes the repeat begin at frame 0.
                        ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        codec.flush()
                        eos = false
                        pos = 0.0
                    }
                }
                // Thread.interrupted clears the flag, and the throw leaves through the finally
                // block into run's InterruptedException catch.
                if (Thread.interrupted()) throw InterruptedException()
            }
        } finally {
            try { codec.stop() } catch (ignored: Exception) {}
            try { codec.release() } catch (ignored: Exception) {}
            ex.release()
        }
    }

    /**
     * Returns the left sample of frame i, or last when i is -1.
     */
    private fun sampleL(last: Float, ss: ShortArray, ch: Int, i: Int): Float =
        if (i < 0) last else ss[i * ch].toFloat()

    /**
     * For mono, the right channel repeats the single sample.
     */
    private fun sampleR(last: Float, ss: ShortArray, ch: Int, i: Int): Float =
        if (i < 0) last else (if (ch > 1) ss[i * ch + 1].toFloat() else ss[i * ch].toFloat())

    companion object {
        private const val RATE = 48000
        private const val TAG = "Stream"
    }
}
