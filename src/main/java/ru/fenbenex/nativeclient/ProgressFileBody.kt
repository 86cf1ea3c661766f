package ru.fenbenex.nativeclient

import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

// Тело запроса, которое читает файл потоком, а не целиком: блоками по 32 КБ,
// перед каждым блоком вызывает check, после каждого сообщает прогресс.
// isOneShot, потому что поток из input читается только один раз.
class ProgressFileBody(
  private val mime: String,
  private val length: Long,
  private val input: () -> InputStream,
  private val check: () -> Unit,
  private val progress: (Long, Long) -> Unit
) : RequestBody() {

  override fun contentType(): MediaType? = mime.toMediaTypeOrNull()
  override fun contentLength() = length
  override fun isOneShot() = true

  override fun writeTo(sink: BufferedSink) {
    try {
      input().use { stream ->
        val buffer = ByteArray(32 * 1024)
        var sent = 0L
        while (true) {
          // Checking before each read stops the upload before the next block is sent, not only
          // between requests.
          check()
          val read = stream.read(buffer)
          if (read < 0) break
          sink.write(buffer, 0, read)
          sent += read
          progress(sent, length)
        }
        // A final check after end of stream lets a cancel that arrives during the last block still
        // fail the request.
        check()
      }
    } catch (e: Exception) {
      // OkHttp expects IOException from writeTo, so other exceptions are wrapped, keeping the
      // cause.
      throw if (e is IOException) e else IOException(e.message ?: "Передача прервана", e)
    }
  }
}
