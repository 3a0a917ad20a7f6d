/*
 * Repacks a clip into MP4 by copying its video and audio samples unchanged, without re-encoding.
 * It checks free space first, then streams samples from MediaExtractor into MediaMuxer in a
 * .remux.tmp file beside the source. Only a finished, non-empty result is renamed to .remux.mp4.
 * Every failure deletes the temporary file and returns null.
 */
package club.melrobex.app.stream

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Перепаковывает клип в MP4 через [MediaExtractor]/[MediaMuxer] БЕЗ
 * перекодирования: сэмплы побайтно переносятся в новый контейнер.
 */
object Remux {

    private const val TAG = "Stream"

    /** Запас места сверх размера источника, который должен остаться свободным. */
    private const val HEADROOM = 200_000_000L

    /**
     * Перекладывает [src] в соседний `.remux.mp4`. Возвращает полученный файл
     * либо null — мало места или ошибка перепаковки; [src] при этом не трогаем.
     */
    fun run(src: File): File? {
        val free = RecordingStorageSpace.free(src)
        // Space needed is the source size plus HEADROOM: a 1 GB source requires about 1.2 GB free.
        val need = src.length() + HEADROOM
        if (free < need) {
            return null
        }
        // Output goes to a temporary name so a half-written file never carries the final
        // .remux.mp4 name.
        val out = File(src.parentFile, src.nameWithoutExtension + ".remux.tmp")
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        // Tells the finally block whether the muxer still has to be stopped; cleared once stop
        // succeeds.
        var muxerStarted = false
        return try {
            extractor.setDataSource(src.path)
            muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // extractor-track → muxer-track. Берём только видео- и аудиодорожки,
            // дорожки других типов отбрасываем.
            val map = HashMap<Int, Int>()
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(i)
                    map[i] = muxer.addTrack(fmt)
                }
            }
            // With no video or audio track there is nothing to mux, so fail before start.
            if (map.isEmpty()) return fail(out)
            muxer.start()
            muxerStarted = true
            var written = 0L
            val buf = ByteBuffer.allocateDirect(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            while (true) {
                buf.clear()
                val size = extractor.readSampleData(buf, 0)
                if (size < 0) break
                val mTrack = map[extractor.sampleTrackIndex]
                if (mTrack != null) {
                    // Timestamps pass through unchanged; only the extractor's sync flag is carried
                    // over, as the key-frame flag.
                    info.set(0, size, extractor.sampleTime,
                        if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(mTrack, buf, info)
                    written++
                }
                extractor.advance()
            }
            // Контейнер дописывается только после stop/release — до проверки размера.
            muxer.stop()
            muxerStarted = false
            muxer.release()
            // Nulling the muxer keeps finally from releasing it a second time.
            muxer = null
            if (written == 0L || out.length() == 0L) return fail(out)
            val dst = File(src.parentFile, src.nameWithoutExtension + ".remux.mp4")
            // An existing result is removed first so the rename can take its place.
            dst.delete()
            if (!out.renameTo(dst)) return fail(out)
            dst
        } catch (e: Exception) {
            Log.w(TAG, "remux failed: $e")
            fail(out)
        } finally {
            // Runs on every path, including the early returns, so both native objects are
            // released.
            try { extractor.release() } catch (_: Exception) {}
            if (muxerStarted) try { muxer?.stop() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
        }
    }

    private fun fail(out: File): File? {
        out.delete()
        return null
    }
}
