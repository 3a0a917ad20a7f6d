// Stand-in for RootEncoder's com.pedro.encoder.input.audio.GetMicrophoneData, which no registry
// here serves; only the members this app calls (written from the app's callers).
package com.pedro.encoder.input.audio;

import com.pedro.encoder.Frame;

/**
 * Receives PCM frames from an audio source.
 */
public interface GetMicrophoneData {
    void inputPCMData(Frame frame);
}
