// Stand-in for RootEncoder's com.pedro.library.base.recording.RecordController, which no registry
// here serves; only the members this app calls (written from the app's callers).
package com.pedro.library.base.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded video and audio to a file: formats first, then startRecord, the frames, and
 * stopRecord.
 */
public interface RecordController {

    void startRecord(String path, Listener listener) throws IOException;

    void startRecord(FileDescriptor fd, Listener listener) throws IOException;

    void stopRecord();

    void recordVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo videoInfo);

    void recordAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo audioInfo);

    void setVideoFormat(MediaFormat videoFormat, boolean isOnlyVideo);

    void setAudioFormat(MediaFormat audioFormat, boolean isOnlyAudio);

    void resetFormats();

    /** Told of every status change and of write errors. */
    interface Listener {
        void onStatusChange(Status status);

        void onError(Exception e);
    }

    /**
     * STARTED: file open, waiting for the formats and a key frame; RECORDING: samples are
     * written; RESUMED: waiting for a key frame before writing again; STOPPED: nothing open.
     */
    enum Status {
        STARTED, STOPPED, RECORDING, RESUMED
    }
}
