// Stand-in for RootEncoder's com.pedro.library.base.recording.BaseRecordController, which no
// registry here serves; only the members this app calls (written from the app's callers).
package com.pedro.library.base.recording;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * State shared by record controllers, plus the timestamp rebasing and key frame check they use.
 */
public abstract class BaseRecordController implements RecordController {

    protected Status status = Status.STOPPED;
    protected Listener listener;
    protected int videoTrack = -1;
    protected int audioTrack = -1;
    protected boolean isOnlyAudio = false;
    protected boolean isOnlyVideo = false;
    /**
     * Encoder time of the first written sample, in microseconds; 0 means not set yet, which is
     * what a controller puts back when it stops.
     */
    protected long startTs = 0;
    /** When the current pause began, in microseconds; 0 while not paused. */
    protected long pauseMoment = 0;
    /** Total time spent paused so far, in microseconds. */
    protected long pauseTime = 0;
    protected final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    protected final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    /**
     * Copies oldInfo into newInfo with the time moved onto the recording's own timeline: the
     * first sample seen sets the start, and time spent paused is taken off, so the file starts at
     * 0 and has no gaps.
     */
    protected void updateFormat(MediaCodec.BufferInfo newInfo, MediaCodec.BufferInfo oldInfo) {
        if (startTs <= 0) startTs = oldInfo.presentationTimeUs;
        newInfo.set(oldInfo.offset, oldInfo.size,
                oldInfo.presentationTimeUs - startTs - pauseTime, oldInfo.flags);
    }

    /**
     * True if the Annex-B data between position and limit holds an H.264 IDR slice (type 5) or an
     * H.265 IRAP picture (types 16 to 23). The buffer's position and limit are left unchanged.
     */
    protected boolean isKeyFrame(ByteBuffer buffer) {
        int end = buffer.limit();
        for (int i = buffer.position(); i + 3 < end; i++) {
            // A start code is 00 00 01; the four byte form 00 00 00 01 ends with the same three.
            if (buffer.get(i) != 0 || buffer.get(i + 1) != 0 || buffer.get(i + 2) != 1) continue;
            int h = buffer.get(i + 3) & 0xFF;
            // H.264 header: forbidden bit 0, two bits nal_ref_idc, five bits type.
            if ((h & 0x9F) == 5) return true;
            // H.265 header: forbidden bit 0, six bits type, six bits layer id (0 for the base
            // layer), three bits temporal id + 1 (never 0). Checking the layer and temporal id in
            // the second byte keeps H.264 headers like 0x27 (SPS) from passing as H.265 IRAP.
            int type = (h >> 1) & 0x3F;
            if ((h & 0x81) == 0 && type >= 16 && type <= 23 && i + 4 < end) {
                int h2 = buffer.get(i + 4) & 0xFF;
                if ((h2 & 0xF8) == 0 && (h2 & 0x07) != 0) return true;
            }
            i += 2;
        }
        return false;
    }
}
