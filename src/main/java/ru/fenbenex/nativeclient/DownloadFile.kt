package ru.fenbenex.nativeclient

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Streams one attachment into the given content URI; cancelling the caller's coroutine stops the
 * copy between chunks.
 */
internal suspend fun downloadFile(
  model: EliModel,
  file: JSONObject,
  application: EliApplication,
  uri: Uri,
  export: MediaExport
) {
  val request = Request.Builder()
    .url(nativeDownloadUrl(model.api.url(file.originalAttachmentPath()), file.optString("name", "file")))
    .build()
  val call = model.api.client.newCall(request)
  coroutineScope {
    // Runs alongside the copy so the call can be watched while its response is read; cancelled in
    // finally so coroutineScope can return.
    val watcher = launch { watchCall(call) }
    try {
      call.awaitResponse().use { response ->
        if (!response.isSuccessful) {
          throw IOException("Ошибка загрузки ${response.code}")
        }
        val body = response.body ?: throw IOException("Пустой ответ")
        // Fall back to the size stored in the attachment when the server does not report one
        val total = body.contentLength().takeIf { it > 0L } ?: file.optLong("size")
        body.byteStream().use { input ->
          val destination = application.contentResolver.openOutputStream(uri, "w")
            ?: throw IOException("Не удалось сохранить файл")
          destination.use { output ->
            val buffer = ByteArray(32 * 1024)
            var copied = 0L
            while (true) {
              // Checked before each read so cancellation is noticed between 32 KiB chunks.
              ensureActive()
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
              copied += read
              // Progress is reported on the main thread after every chunk, with the running byte
              // count.
              withContext(Dispatchers.Main) { reportProgress(export, total, copied) }
            }
          }
        }
      }
    } finally {
      watcher.cancel()
    }
  }
}

/** Publishes the copied share of the file; with an unknown total it stays at 0. */
private fun reportProgress(export: MediaExport, total: Long, copied: Long) {
  export.progress = if (total > 0) (copied.toFloat() / total).coerceIn(0f, 1f) else 0f
}

/** Waits until cancelled and then cancels the call, so a cancelled download stops a blocked read. */
private suspend fun watchCall(call: okhttp3.Call) {
  try { kotlinx.coroutines.awaitCancellation() } finally { call.cancel() }
}
