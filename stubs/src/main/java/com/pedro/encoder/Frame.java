// Stand-in for RootEncoder's com.pedro.encoder.Frame, which no registry here serves; only the
// members this app calls (written from the app's callers).
package com.pedro.encoder;

/**
 * A block of raw media data handed to an encoder: bytes [offset, offset + size) of buffer,
 * stamped with a time in microseconds.
 */
public class Frame {

    private final byte[] buffer;
    private final int offset;
    private final int size;
    private final long timeStamp;

    public Frame(byte[] buffer, int offset, int size, long timeStamp) {
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
        this.timeStamp = timeStamp;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
