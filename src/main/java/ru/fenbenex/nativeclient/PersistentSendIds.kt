/*
 * Keeps one stable send id per owner and message fingerprint in a JSON object that is read and
 * written through the supplied callbacks, so a retried send reuses the same id until it is
 * acknowledged.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/** Хранит стабильный идентификатор отправки для пары owner:fingerprint. */
class PersistentSendIds(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    private fun key(owner: String, fingerprint: String): String {
        // The fingerprint is stored only as its SHA-256 hex, so keys have a fixed length whatever
        // the content.
        val hash = MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray()).joinToString("") { "%02x".format(it) }
        return "$owner:$hash"
    }
    private fun data(): JSONObject =
        runCatching { JSONObject(read() ?: "{}") }.getOrElse { throw IOException("Не удалось прочитать очередь отправки") }

    @Synchronized fun id(owner: String, fingerprint: String): String {
        require(owner.isNotBlank())
        val data = data(); val key = key(owner, fingerprint)
        data.optString(key).takeIf { it.isNotBlank() }?.let { return it }
        // New ids stop at 256 stored entries, while ids that already exist are still returned
        // above.
        check(data.length() < 256) { "Слишком много неподтверждённых отправок. Повторите их после восстановления связи." }
        return UUID.randomUUID().toString().also { data.put(key, it); write(data.toString()) }
    }
    @Synchronized fun acknowledge(owner: String, fingerprint: String) {
        val data = data(); data.remove(key(owner, fingerprint)); write(data.toString())
    }
}
