// Stand-in for RootEncoder's stream client (the object that joins an audio source, the camera and
// the encoders to an RTMP connection and a recorder), which no registry here serves; only the
// members this app calls (written from the app's callers). Its camera, GL renderer, encoders and
// RTMP client are not rebuilt: the live URL, the video settings and the overlay are only kept, and a
// recording carries the audio source's PCM as its one audio/raw track.
package com.pedro.library;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pedro.encoder.Frame;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.library.base.recording.RecordController;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs an audio source while it is live or recording, and hands every PCM frame the source
 * delivers to the record controller while recording.
 */
public class StreamClient implements GetMicrophoneData {

    private static final int SAMPLE_RATE = 48000;

    private final AudioSource audioSource;
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    private RecordController recordController;
    private String url;
    private boolean recording;
    private volatile Bitmap overlay;
    private int width;
    private int height;
    private String videoMime;

    public StreamClient(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    /** Prepares the audio source for 48 kHz stereo; false if it cannot be used. */
    public boolean prepareAudio() {
        // The rate, channel count and both audio effects are fixed in this stub, unlike
        // RootEncoder, whose prepareAudio takes them from the caller.
        return audioSource.create(SAMPLE_RATE, true, false, false);
    }

    /** Keeps the size and codec asked for; there is no encoder, so nothing video is written. */
    public void prepareVideo(int width, int height, String mime) {
        this.width = width;
        this.height = height;
        this.videoMime = mime;
    }

    /** The picture drawn over the camera; the latest one is kept. */
    public void setOverlay(Bitmap bitmap) {
        overlay = bitmap;
    }

    /** Goes live to url: the URL is kept and the audio source started. */
    public synchronized void startStream(String url) {
        this.url = url;
        startAudio();
    }

    public synchronized void stopStream() {
        url = null;
        stopAudioIfIdle();
    }

    public void setRecordController(RecordController recordController) {
        this.recordController = recordController;
    }

    /**
     * Opens path through the record controller, set up first for one audio-only track of 16-bit
     * PCM, 48 kHz stereo, and starts the audio source.
     */
    public synchronized void startRecord(String path, RecordController.Listener listener)
            throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
                SAMPLE_RATE, 2);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        recordController.setAudioFormat(format, true);
        recordController.startRecord(path, listener);
        recording = true;
        startAudio();
    }

    /** Closes the recording; the audio source stops unless the stream is live. */
    public synchronized void stopRecord() {
        if (!recording) return;
        recording = false;
        recordController.stopRecord();
        recordController.resetFormats();
        stopAudioIfIdle();
    }

    /** A PCM frame from the audio source, written as one sample while recording. */
    @Override
    public synchronized void inputPCMData(Frame frame) {
        if (!recording) return;
        audioInfo.set(frame.getOffset(), frame.getSize(), frame.getTimeStamp(), 0);
        recordController.recordAudio(ByteBuffer.wrap(frame.getBuffer()), audioInfo);
    }

    private void startAudio() {
        if (!audioSource.isRunning()) audioSource.start(this);
    }

    private void stopAudioIfIdle() {
        if (url == null && !recording && audioSource.isRunning()) audioSource.stop();
    }
}
