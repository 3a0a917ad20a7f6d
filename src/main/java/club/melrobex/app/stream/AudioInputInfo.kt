package club.melrobex.app.stream

import android.media.AudioDeviceInfo

/**
 * One selectable live audio-input source.
 */
class AudioInputInfo(
    /** Stable selector for this source. */
    val key: String,
    /** Human-readable label, e.g. "USB Microphone". */
    val name: String,
    /** True for the device's built-in (onboard) microphone. */
    val builtIn: Boolean,
    /** True for a Bluetooth source. */
    val bluetooth: Boolean,
    /** The underlying system device. */
    val device: AudioDeviceInfo,
)
