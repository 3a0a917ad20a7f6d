package club.melrobex.app.stream

import java.io.File

/**
 * Свободное место для записей.
 */
object RecordingStorageSpace {

    /**
     * Байты, доступные приложению на файловой системе, где лежит [file].
     * Для ещё не созданного файла берётся ближайшая существующая папка над ним
     * (у несуществующего пути [File.getUsableSpace] вернул бы 0).
     */
    fun free(file: File): Long {
        var f: File? = file.absoluteFile
        // For example, with /a/b/c.mp4 and only /a existing, this measures /a. With no existing
        // ancestor the result is 0.
        while (f != null && !f.exists()) f = f.parentFile
        return f?.usableSpace ?: 0L
    }
}
