package ru.fenbenex.nativeclient

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

/**
 * A file that has already been reserved before its bytes are transferred. MediaStore entries
 * stay pending until complete() clears the flag.
 */
internal data class DownloadDestination(
    val uri: Uri,
    val legacy: File? = null,
) {
    fun complete(context: Context) {
        // Only MediaStore entries reserved on Q and later carry IS_PENDING; legacy files are
        // visible as soon as they are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && legacy == null) {
            val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            context.contentResolver.update(uri, values, null, null)
        }
    }

    /**
     * A legacy file is removed directly; otherwise the MediaStore row behind uri is deleted.
     */
    fun delete(context: Context) {
        legacy?.delete()
            ?: context.contentResolver.delete(uri, null, null)
    }
}
