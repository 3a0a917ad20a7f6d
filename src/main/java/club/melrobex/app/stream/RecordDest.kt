/*
 * Two destinations for recorded video, each with a string resource for its title.
 */
package club.melrobex.app.stream

import androidx.annotation.StringRes
import club.melrobex.app.R

/** Куда складывать записанное видео. */
enum class RecordDest(@StringRes val titleRes: Int) {
    GALLERY(R.string.stream_dest_gallery),
    FOLDER(R.string.stream_dest_folder)
}
