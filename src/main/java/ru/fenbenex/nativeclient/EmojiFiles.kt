/*
 * Loads animated emoji JSON by code, checking an in-memory LRU cache, then a file in the app cache
 * directory, then an HTTP download. A per-code mutex serializes these steps, so concurrent callers
 * for one code reuse the first result. A download must be at most 2,000,000 bytes and parse as
 * JSON with layers and fr keys. A 404 blocks all downloads for two minutes.
 */
package ru.fenbenex.nativeclient

import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object EmojiFiles {
    val memory = LruCache<String, String>(64)
    val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Wall-clock time before which downloads fail at once. It is volatile because different codes
     * hold different locks and may run on separate IO threads.
     */
    @Volatile private var unavailableUntil = 0L

    suspend fun load(model: EliModel, code: String): String = withContext(Dispatchers.IO) {
        // Limits code to lowercase hex digits and underscores, so it forms a plain file name and
        // URL segment.
        require(Regex("[0-9a-f_]{1,64}").matches(code))
        val lock = locks.getOrPut(code) { Mutex() }
        lock.withLock {
            memory[code]?.let { return@withContext it }
            val directory = File(model.app.cacheDir, "server-emoji-v2").apply { mkdirs() }
            val file = File(directory, "$code.json")
            if (file.exists()) return@withContext file.readText().also { memory.put(code, it) }
            fetchEmoji(model, code, directory, file).also { memory.put(code, it) }
        }
    }

    private fun fetchEmoji(model: EliModel, code: String, directory: File, file: File): String {
        if (System.currentTimeMillis() < unavailableUntil) throw IOException("Native motion fallback")
        val request = Request.Builder().url(model.api.url("/assets/animated-emoji/$code.json")).build()
        return model.api.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                if (response.code == 404) unavailableUntil = System.currentTimeMillis() + 120_000
                throw IOException("Emoji ${response.code}")
            }
            val body = response.body ?: throw IOException("Empty emoji")
            val bytes = body.byteStream().use { stream ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8192)
                    while (output.size() <= 2_000_000) {
                        // At most one byte past the limit is read, so an oversized body stops at
                        // 2,000,001 bytes and fails the size check below.
                        val count = stream.read(buffer, 0, minOf(buffer.size, 2_000_001 - output.size()))
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }.toByteArray()
            }
            require(bytes.size <= 2_000_000) { "Emoji too large" }
            val json = bytes.toString(Charsets.UTF_8)
            val source = JSONObject(json)
            require(source.has("layers") && source.has("fr"))
            val temporary = File(directory, "$code.tmp").apply { writeText(json) }
            // If the rename fails, the temporary file is deleted, but the JSON is still returned
            // and cached in memory.
            if (!temporary.renameTo(file)) temporary.delete()
            json
        }
    }
}
