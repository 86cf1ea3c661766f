/*
 * Keeps a per-account library of at most four wallpaper images: the image files live in a folder
 * under filesDir, and their metadata is a JSON array stored in the vault under an account-specific
 * key. Images come from a content URI or are downloaded from the server, and each is streamed to
 * disk with a 12 MB cap before its entry is appended. apply uploads an image and records the
 * returned URL as that entry's source. All four mutating methods share one mutex, and every save
 * increments wallpaperRevision.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal object WallpaperLibrary {
    private val mutex = Mutex()
    /**
     * If me is null, the interpolated id is the text "null", so every signed-out call uses the
     * same key.
     */
    private fun key(model: EliModel) = "wallpaper-library:${model.state.value.me?.optString("id")}"
    private fun directory(model: EliModel): File {
        // The folder is named after the account id's hashCode read as unsigned, and mkdirs runs on
        // every call so the folder exists before any read or write.
        val account = model.state.value.me?.optString("id").orEmpty()
        return File(model.app.filesDir, "wallpapers/${account.hashCode().toUInt()}").apply { mkdirs() }
    }
    fun entries(model: EliModel): List<JSONObject> = runCatching {
        // Entries whose image file is missing are dropped and only the first four are kept; any
        // parse or lookup failure yields an empty list instead of throwing.
        objects(JSONArray(model.api.vault.get(key(model)) ?: "[]")).filter { file(model, it).isFile }.take(4)
    }.getOrDefault(emptyList())
    fun file(model: EliModel, item: JSONObject): File = File(directory(model), item.optString("file").also {
        // The name may contain only lowercase hex digits and dashes plus a jpg, png or webp
        // extension, so it has no path separators; a UUID string such as one made in add passes.
        require(it.matches(Regex("[a-f0-9-]+\\.(jpg|png|webp)")))
    })
    private fun save(model: EliModel, items: List<JSONObject>) {
        model.api.vault.put(key(model), JSONArray(items).toString())
        model.app.wallpaperRevision.value += 1
    }
    suspend fun add(model: EliModel, uri: Uri): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = entries(model)
            // The limit is checked before copying, and entries() has already dropped entries whose
            // files are gone, so a deleted image frees a slot.
            require(current.size < 4) { "Сначала удалите один из четырёх сохранённых фонов" }
            val mime = model.app.contentResolver.getType(uri) ?: "image/jpeg"
            // Any other or unknown type gets the jpg extension but keeps its real mime value in
            // the entry.
            val extension = when (mime) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
            val item = json("file" to "${UUID.randomUUID()}.${extension}", "mime" to mime)
            val destination = file(model, item)
            var written = 0L
            try {
                model.app.contentResolver.openInputStream(uri).use { input ->
                    checkNotNull(input) { "Не удалось прочитать фон" }
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            // Cancellation is checked between 32 KB chunks, so a cancelled copy
                            // stops mid-stream.
                            ensureActive()
                            val read = input.read(buffer); if (read < 0) break
                            written += read
                            // The total is checked before the chunk is written, so the file on
                            // disk never exceeds 12 MB.
                            require(written <= 12 * 1024 * 1024) { "Фон слишком большой (максимум 12 МБ)" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                save(model, current + item)
            } catch (error: Exception) {
                // Any failure, including cancellation or the size cap, deletes the partial file
                // and rethrows; because save runs last, the list stays unchanged.
                destination.delete(); throw error
            }
            item
        }
    }
    suspend fun importCurrent(model: EliModel, theme: String, source: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (source.isBlank()) return@withLock
            val current = entries(model)
            // A repeated import of the same source adds nothing.
            if (current.size >= 4 || current.any { it.optString("source") == source }) return@withLock
            val response = model.api.client.newCall(Request.Builder().url(model.api.url("/profile/wallpaper/$theme")
                .newBuilder().addQueryParameter("v", source).build()).build()).awaitResponse()
            response.use {
                if (!it.isSuccessful) return@withLock
                val body = it.body ?: return@withLock
                // Parameters after the semicolon, such as a charset, are removed before the
                // extension is chosen.
                val mime = body.contentType()?.toString()?.substringBefore(';') ?: "image/jpeg"
                val extension = when (mime) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
                val item = json("file" to "${UUID.randomUUID()}.$extension", "mime" to mime, "source" to source)
                val destination = file(model, item)
                var total = 0L
                try {
                    body.byteStream().use { input -> destination.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer); if (read < 0) break
                            total += read; require(total <= 12 * 1024 * 1024); output.write(buffer, 0, read)
                        }
                    } }
                    save(model, entries(model) + item)
                } catch (error: Exception) { destination.delete(); throw error }
            }
        }
    }
    suspend fun apply(model: EliModel, item: JSONObject, theme: String): Unit = mutex.withLock {
        val response = model.api.binary("/profile/wallpaper", file(model, item).asRequestBody(item.optString("mime", "image/jpeg").toMediaType()),
            "wallpaper.${item.optString("file").substringAfterLast('.')}", mapOf("X-Wallpaper-Theme" to theme))
        // The returned URL becomes the entry's source, which importCurrent compares against to
        // skip duplicates.
        item.put("source", response.optString("url"))
        // Only the entry with the same file name is replaced; the other entries keep their order.
        save(model, entries(model).map { if (it.optString("file") == item.optString("file")) item else it })
        model.api.vault.put("wallpaper_enabled", "true"); model.refresh()
    }
    suspend fun remove(model: EliModel, item: JSONObject) = mutex.withLock {
        // The file is deleted first; entries() would drop the entry anyway if saving failed.
        file(model, item).delete()
        save(model, entries(model).filter { it.optString("file") != item.optString("file") })
    }
}
