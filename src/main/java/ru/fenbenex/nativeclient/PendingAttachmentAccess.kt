/*
 * Turns a content URI picked for sending into a PendingAttachment whose URI can still be read
 * later, and deletes it once it is no longer needed. retainPendingAttachment reads the display
 * name and size and rejects oversized files. It then keeps the original URI if a persistable read
 * grant holds, and otherwise copies the bytes into the app's outbox directory under a random id.
 * releasePendingAttachment deletes only those outbox copies and leaves persisted content URIs
 * alone.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun retainPendingAttachment(context: Context, uri: Uri): PendingAttachment =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // These defaults stay when the provider returns no row, lacks a column or gives a blank
        // name; a size of -1 means unknown and passes the limit check below.
        var name = "Файл"; var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) name = cursor.getString(nameIndex)?.takeIf { it.isNotBlank() } ?: name
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
            }
        }
        // 200 МБ
        if (size > 209_715_200L) throw IOException("Файл превышает 200 МБ")
        val type = resolver.getType(uri) ?: "application/octet-stream"
        val id = UUID.randomUUID().toString()
        // The grant counts only if the persisted list then really holds a read permission for this
        // URI; any exception falls back to copying.
        val persistent = runCatching {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            resolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
        }.getOrDefault(false)
        if (persistent) return@withContext PendingAttachment(id, uri.toString(), name, type, size)
        val directory = File(context.filesDir, "outbox")
        if (!directory.isDirectory && !directory.mkdirs())
            throw IOException("Не удалось сохранить вложение")
        // The copy is named by the random id, so two copies never collide.
        val target = File(directory, id); var copied = 0L
        try {
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        // This check runs on every chunk, so cancelling the coroutine stops a long
                        // copy. The limit is checked again on the bytes actually read because the
                        // reported size may be unknown or wrong.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        if (copied > 209_715_200L)
                            throw IOException("Файл превышает 200 МБ")
                        output.write(buffer, 0, read)
                    }
                    // Forces the copied bytes to disk before the attachment is returned.
                    output.fd.sync()
                }
            } ?: throw IOException("Файл недоступен")
        } catch (error: Throwable) { target.delete(); throw error }
        // The size recorded is the counted byte total, not the provider's figure.
        PendingAttachment(id, Uri.fromFile(target).toString(), name, type, copied)
    }

fun releasePendingAttachment(context: Context, item: PendingAttachment) {
    val uri = Uri.parse(item.uri)
    // Comparing canonical paths means only a file whose direct parent is the outbox gets deleted;
    // other file URIs and any errors are ignored.
    if (uri.scheme == "file") runCatching {
        val input = File(uri.path.orEmpty()).canonicalFile
        val outbox = File(context.filesDir, "outbox").canonicalFile
        if (input.parentFile == outbox) input.delete()
    }
}
