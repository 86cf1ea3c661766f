/*
 * Streams a ZIP upload as a one-shot OkHttp request body, reading a freshly opened stream in 32
 * KiB chunks. The check callback runs before every read and once more after the last one, so
 * throwing from it aborts the transfer. After each chunk, progress receives the bytes sent so far
 * and the declared length. The size is capped at ZIP_LIMIT (104,857,600 bytes), and a known length
 * must match exactly.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

private const val ZIP_LIMIT = 100L * 1024 * 1024

internal class ServerZipBody(
    private val length: Long,
    private val input: () -> InputStream,
    private val check: () -> Unit,
    private val progress: (Long, Long) -> Unit
) : RequestBody() {
    init {
        // A length of -1 means the size is unknown
        require(length in -1..ZIP_LIMIT) { "ZIP должен быть не больше 100 МБ" }
    }

    override fun contentType(): MediaType = "application/zip".toMediaType()
    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        try {
            input().use { stream ->
                val buffer = ByteArray(32 * 1024)
                var sent = 0L
                while (true) {
                    check()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    sent += read
                    if (sent > ZIP_LIMIT) throw IOException("ZIP должен быть не больше 100 МБ")
                    // With a length of 5000, a stream that yields 5001 bytes fails here before the
                    // extra bytes are written; a stream that ends at 4000 fails after the loop.
                    if (length >= 0 && sent > length) throw IOException("Файл изменился. Выберите ZIP заново.")
                    sink.write(buffer, 0, read)
                    progress(sent, length)
                }
                check()
                if (length >= 0 && sent != length) throw IOException("Файл изменился. Выберите ZIP заново.")
                if (sent == 0L) throw IOException("ZIP пуст")
            }
        } catch (error: Exception) {
            // Failures from the callbacks are rewrapped, so writeTo only ever surfaces
            // IOException.
            if (error is IOException) throw error
            throw IOException("Передача ZIP прервана", error)
        }
    }

    override fun isOneShot(): Boolean = true
}
