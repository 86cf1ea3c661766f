/*
 * Cleans an arbitrary incoming name into a usable file name and reserves a place for it in the
 * Downloads/Eli folder. createEliDownload first runs safeDownloadName. On Android 10 and later it
 * then inserts a pending MediaStore row. On older versions it creates a uniquely named empty file
 * and returns its FileProvider URI together with the File.
 */
package ru.fenbenex.nativeclient

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

@Throws(IOException::class)
fun safeDownloadName(name: String): String {
    // Drops any directory part for either separator, removes control and reserved characters, and
    // falls back to the default name when nothing usable remains; e.g. "a/b\\c?.txt" becomes
    // "c.txt".
    val cleaned = name
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .filterNot { it.isISOControl() || it in ":*?\"<>|" }
        .trim()
        .takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: "Файл"
    if (cleaned.length <= 180) return cleaned
    // Only a 1–16 character alphanumeric extension survives shortening; e.g. a 200-character name
    // ending ".pdf" keeps 175 base characters plus ".pdf", giving 179.
    val extension = cleaned.substringAfterLast('.', "")
        .takeIf { it.length in 1..16 && it.all(Char::isLetterOrDigit) }
    return if (extension == null) {
        cleaned.take(180)
    } else {
        cleaned.substringBeforeLast('.').take(179 - extension.length) + "." + extension
    }
}

internal fun createEliDownload(context: Context, name: String, mime: String): DownloadDestination {
    val displayName = safeDownloadName(name)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, displayName)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Eli/")
            // IS_PENDING marks the new entry as still being written.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Не удалось сохранить файл")
        return DownloadDestination(uri)
    }
    @Suppress("DEPRECATION")
    val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Eli")
    if (!root.isDirectory && !root.mkdirs()) throw IOException("Не удалось создать папку Eli")
    var file = File(root, displayName)
    val extension = displayName.substringAfterLast('.', "")
    val base = if (extension.isEmpty()) displayName else displayName.substringBeforeLast('.')
    var index = 1
    // Pick the first free name of the form "base (n).ext".
    while (!file.createNewFile()) {
        // createNewFile fails when the name is taken, so "report.pdf" becomes "report (1).pdf",
        // then "report (2).pdf", and so on.
        file = File(root, "$base ($index)${if (extension.isEmpty()) "" else ".$extension"}")
        index += 1
    }
    return try {
        DownloadDestination(
            FileProvider.getUriForFile(context, "${context.packageName}.files", file),
            file,
        )
    } catch (error: Exception) {
        // Deletes the empty file just reserved, so a failed URI lookup leaves nothing behind
        // before the error is rethrown.
        file.delete()
        throw error
    }
}
