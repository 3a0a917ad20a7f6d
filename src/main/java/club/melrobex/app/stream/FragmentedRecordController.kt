package club.melrobex.app.stream

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.muxer.FragmentedMp4Muxer
import androidx.media3.muxer.BufferInfo

import com.pedro.library.base.recording.BaseRecordController
import com.pedro.library.base.recording.RecordController.Listener
import com.pedro.library.base.recording.RecordController.Status

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Writes a fragmented MP4 using media3's muxer.
 *
 * This is a thin adapter: it feeds encoded video/audio frames from the
 * com.pedro.library stream client into [FragmentedMp4Muxer].
 *
 * Lifecycle mirrors the library's BaseRecordController contract:
 * set{Video,Audio}Format -> startRecord(fd) -> record{Video,Audio}() -> stopRecord().
 */
class FragmentedRecordController : BaseRecordController() {
    private var muxer: FragmentedMp4Muxer? = null
    private var out: FileOutputStream? = null
    private var videoToken: Int? = null
    private var audioToken: Int? = null

    /** Cached codec formats, applied to the muxer once both have arrived. */
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null

    override fun startRecord(path: String, listener: Listener?) {
        begin(FileOutputStream(path), listener)
    }

    override fun startRecord(fd: FileDescriptor, listener: Listener?) {
        begin(FileOutputStream(fd), listener)
    }

    private fun begin(stream: FileOutputStream, l: Listener?) {
        out = stream
        // Fragments are cut about every FRAGMENT_MS, so an interrupted recording loses at most
        // roughly the last five seconds.
        muxer = FragmentedMp4Muxer.Builder(stream).setFragmentDurationMs(FRAGMENT_MS).build()
        listener = l
        status = Status.STARTED
        l?.onStatusChange(status)
        // Audio-only streams never get a video frame to kick init(), so start
        // recording as soon as the (already-cached) audio format is known.
        if (isOnlyAudio && audioFormat != null) init()
    }

    override fun stopRecord() {
        // Reset tracks and tokens so a later recording starts clean.
        videoTrack = -1
        audioTrack = -1
        videoToken = null
        audioToken = null
        // Status is set to STOPPED before closing, so frames arriving during close no longer pass
        // the RECORDING check and are not written.
        status = Status.STOPPED
        try {
            // The muxer is closed before the stream so it can flush its final fragment into a
            // still-open output.
            muxer?.close()
        } catch (_: Exception) {
        }
        try {
            out?.close()
        } catch (_: Exception) {
        }
        muxer = null
        out = null
        pauseMoment = 0
        pauseTime = 0
        startTs = 0
        listener?.onStatusChange(status)
    }

    override fun recordVideo(videoBuffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        when {
            // Kick off recording on a key frame once both codec configs are known
            // (the audio track may legitimately be absent when video-only).
            status == Status.STARTED &&
                videoFormat != null &&
                (audioFormat != null || isOnlyVideo) &&
                (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME || isKeyFrame(videoBuffer)) -> {
                // The video track is added before init() adds audio, so track order in the file is
                // video then audio; this branch runs only once because init() leaves STARTED.
                videoToken = muxer?.addTrack(MediaFormatUtil.createFormatFromMediaFormat(videoFormat!!))
                init()
            }
            // We just resumed. Wait for a sync frame so the first video sample
            // on the restarted timeline is independently decodable.
            status == Status.RESUMED &&
                (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME || isKeyFrame(videoBuffer)) -> {
                // Only video can end the RESUMED state, so audio frames arriving before the first
                // video key frame after a resume are dropped.
                status = Status.RECORDING
                listener?.onStatusChange(status)
            }
        }
        if (status == Status.RECORDING) {
            // Adjust the timestamp for any pause before writing.
            updateFormat(videoInfo, info)
            write(videoToken, videoBuffer, videoInfo)
        }
    }

    override fun recordAudio(audioBuffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (status == Status.RECORDING) {
            updateFormat(audioInfo, info)
            write(audioToken, audioBuffer, audioInfo)
        }
    }

    override fun setVideoFormat(format: MediaFormat, onlyVideo: Boolean) {
        videoFormat = format
        isOnlyVideo = onlyVideo
    }

    override fun setAudioFormat(format: MediaFormat, onlyAudio: Boolean) {
        audioFormat = format
        isOnlyAudio = onlyAudio
        // For audio-only streams recordVideo() never fires, so the track + the
        // RECORDING transition would otherwise never happen.
        if (onlyAudio && status == Status.STARTED) init()
    }

    override fun resetFormats() {
        // Clearing both formats means a new startRecord waits for fresh formats before any track
        // is added.
        videoFormat = null
        audioFormat = null
    }

    private fun init() {
        if (!isOnlyVideo) {
            // The audio format is read with !! here; for video-only streams no audio track is
            // added and audioToken stays null, so write() discards audio.
            audioToken = muxer?.addTrack(MediaFormatUtil.createFormatFromMediaFormat(audioFormat!!))
        }
        status = Status.RECORDING
        listener?.onStatusChange(status)
    }

    private fun write(token: Int?, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Zero-size buffers, such as end-of-stream markers, and samples for tracks never added are
        // skipped.
        if (token == null || info.size <= 0) return
        // Dup so we never mutate the library's reusable buffer position/limit.
        val b = buf.duplicate()
        try {
            // Limit must be set before position: setting position past the current limit would
            // throw. A negative offset or one past capacity also throws and drops the sample.
            b.limit(info.offset + info.size)
            b.position(info.offset)
        } catch (_: Exception) {
            return
        }
        if (b.remaining() == 0) return
        try {
            muxer?.writeSampleData(token, b, BufferInfo(info.presentationTimeUs, info.size, info.flags))
        } catch (e: Exception) {
            // Don't crash the encoder callback; report it through the listener.
            Log.w("Stream", "muxer write", e)
            listener?.onError(e)
        }
    }

    private companion object {
        const val FRAGMENT_MS = 5_000L
    }
}
