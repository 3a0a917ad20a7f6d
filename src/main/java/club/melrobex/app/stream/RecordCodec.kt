/*
 * Two recording codecs, each with a string resource for its title and a short text label.
 */
package club.melrobex.app.stream

import androidx.annotation.StringRes
import club.melrobex.app.R

/** Кодек записи вещательного экрана. */
enum class RecordCodec(@StringRes val titleRes: Int, val short: String) {
    H264(R.string.stream_codec_h264, "H.264"),
    HEVC(R.string.stream_codec_hevc, "HEVC")
}
