/*
 * Three 16:9 recording presets, each with a display title, frame width and height in pixels, and a
 * string resource holding a hint.
 */
package club.melrobex.app.stream

import androidx.annotation.StringRes
import club.melrobex.app.R

/** Пресет качества записи вещательного экрана. */
enum class RecordQuality(val title: String, val width: Int, val height: Int, @StringRes val hintRes: Int) {
    P1080("1080p", 1920, 1080, R.string.stream_quality_hint_1080),
    P720("720p", 1280, 720, R.string.stream_quality_hint_720),
    P540("540p", 960, 540, R.string.stream_quality_hint_540)
}
