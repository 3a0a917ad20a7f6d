// Stand-in for RootEncoder's com.pedro.encoder.input.sources.audio.AudioSource, which no registry
// here serves; only the members this app calls (written from the app's callers).
package com.pedro.encoder.input.sources.audio;

import com.pedro.encoder.input.audio.GetMicrophoneData;

/**
 * A source of PCM audio: prepared with create, then delivers frames to the sink given to start
 * until stop.
 */
public abstract class AudioSource {

    public abstract boolean create(int sampleRate, boolean isStereo, boolean echoCanceler,
                                   boolean noiseSuppressor);

    public abstract void start(GetMicrophoneData getMicrophoneData);

    public abstract void stop();

    public abstract void release();

    public abstract boolean isRunning();
}
