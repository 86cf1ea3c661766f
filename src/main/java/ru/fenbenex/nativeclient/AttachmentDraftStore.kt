/*
 * Keeps attachment queues in an ordered in-memory map that is loaded once from a JSON string and
 * saved back whole on every change. The constructor parses the stored text. If parsing fails,
 * readError is set and every later save throws instead of overwriting what was stored. set
 * restores the previous queue when saving fails, so memory and storage stay in step.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent attachment queues keyed by "owner:..." strings. Every mutation is written through
 * [write], so a restart reloads the same lists in the same order.
 */
internal class AttachmentDraftStore(
    private val read: () -> String? = { null },
    private val write: (String) -> Unit = {},
) {
    // Insertion order is kept, so keys are written back in the order they were loaded or first
    // added.
    private val queues = linkedMapOf<String, List<PendingAttachment>>()
    var readError: String? = null
        private set
    init { try {
        val root = JSONObject(read() ?: "{}")
        root.keys().forEach { key ->
            val rows = root.optJSONArray(key) ?: return@forEach
            queues[key] = buildList { for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { row ->
                add(PendingAttachment(row.getString("id"), row.getString("uri"),
                    row.getString("name"), row.getString("mime"), row.optLong("size", -1),
                    row.optJSONObject("uploaded")))
            } }
        }
    } catch (e: Exception) { readError = "Не удалось прочитать сохранённые вложения. Исходная очередь сохранена." } }
    private fun persist() {
        // Refusing to write here keeps an unreadable stored queue from being replaced by the
        // partial in-memory one.
        readError?.let { throw IOException(it) }
        write(JSONObject().apply { queues.forEach { (key, rows) -> put(key, JSONArray(rows.map {
            JSONObject().put("id", it.id).put("uri", it.uri).put("name", it.name)
                .put("mime", it.mime).put("size", it.size).apply { it.uploaded?.let { uploaded -> put("uploaded", uploaded) } }
        })) } }.toString())
    }
    operator fun get(key: String) = queues[key]
    operator fun set(key: String, value: List<PendingAttachment>) {
        val old = queues[key]
        // An empty list drops the key entirely, so get then returns null rather than an empty
        // list.
        if (value.isEmpty()) queues.remove(key) else queues[key] = value.toList()
        // The previous queue is put back before rethrowing, so a failed save leaves the map as it
        // was.
        try { persist() } catch (e: Exception) {
            if (old == null) queues.remove(key) else queues[key] = old
            throw e
        }
    }
    /** Removes the attachments with the given ids, keeping the rest of the queue. */
    fun removeAccepted(key: String, ids: Set<String>) = set(key, get(key).orEmpty().filterNot { it.id in ids })
    // Matching includes the colon, so owner "a" does not pick up keys starting with "ab:".
    fun forOwner(owner: String) = queues.filterKeys { it.startsWith("$owner:") }.values.flatten()
    fun clearOwner(owner: String) { queues.keys.filter { it.startsWith("$owner:") }.forEach { queues.remove(it) }; persist() }
    fun clear() { queues.clear(); persist() }
}
