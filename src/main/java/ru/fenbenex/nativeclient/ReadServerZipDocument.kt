/*
 * Builds a ServerZipDocument for a picked content Uri by asking its provider for display name and
 * size. Any missing cursor, row, column or null value leaves the fallback name and the -1 size in
 * place.
 */
package ru.fenbenex.nativeclient

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

internal fun readServerZipDocument(
    resolver: ContentResolver,
    selected: Uri,
    persisted: Boolean
): ServerZipDocument {
    // Fallback name ends in .zip, so an unnamed document still passes the caller's extension
    // check.
    var name = "Обновление.zip"
    // -1 means the provider did not report a size
    var size = -1L
    resolver.query(
        selected,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        null,
        null,
        null
    )?.use { metadata ->
        if (metadata.moveToFirst()) {
            val nameIndex = metadata.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = metadata.getColumnIndex(OpenableColumns.SIZE)
            if (nameIndex >= 0 && !metadata.isNull(nameIndex)) {
                name = metadata.getString(nameIndex).orEmpty()
            }
            if (sizeIndex >= 0 && !metadata.isNull(sizeIndex)) {
                // Clamps any negative reported size to the -1 "unknown" marker, so -5 becomes -1.
                size = metadata.getLong(sizeIndex).coerceAtLeast(-1L)
            }
        }
    }
    return ServerZipDocument(selected, name, size, persisted)
}
