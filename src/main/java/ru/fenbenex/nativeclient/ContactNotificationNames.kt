/*
 * Stores a JSON map from user id to trimmed contact alias under a separate key for each owner,
 * using the read and write callbacks. replace rebuilds the map from a user list and rename edits
 * one entry, while aliases and title read it back. The synchronized methods share the instance
 * lock, so a rename's read and write cannot interleave with another update.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

class ContactNotificationNames(
    private val read: (String) -> String?,
    private val write: (key: String, value: String) -> Unit,
) {
    private fun key(owner: String) = "notification_contact_names_$owner"

    @Synchronized
    fun replace(owner: String, users: List<JSONObject>) {
        val values = JSONObject().apply {
            users.forEach { user ->
                val id = user.optString("id")
                val alias = user.optString("contact_name").trim()
                if (id.isNotBlank() && alias.isNotBlank()) put(id, alias)
            }
        }
        // The store is written only when the serialized map differs from what it already holds.
        if (read(key(owner)) != values.toString()) write(key(owner), values.toString())
    }

    @Synchronized
    fun rename(owner: String, id: String, alias: String) {
        // Missing or unparsable stored text starts from an empty map, and a blank alias removes
        // the id, so rename(o, "42", "") drops entry 42.
        val values = runCatching { JSONObject(read(key(owner)) ?: "{}") }.getOrElse { JSONObject() }
        if (alias.isBlank()) values.remove(id) else values.put(id, alias.trim())
        if (read(key(owner)) != values.toString()) write(key(owner), values.toString())
    }

    @Synchronized
    fun aliases(owner: String): Map<String, String> {
        if (owner.isBlank()) return emptyMap()
        val values = runCatching { JSONObject(read(key(owner)) ?: "{}") }.getOrElse { JSONObject() }
        return values.keys().asSequence().associateWith { id -> values.optString(id).trim() }
            .filterValues { it.isNotBlank() }
    }

    fun title(owner: String, id: String, fallback: String, group: Boolean = false): String {
        if (owner.isBlank() || id.isBlank() || group) return fallback
        return runCatching {
            JSONObject(read(key(owner)) ?: "{}").optString(id).ifBlank { fallback }
        }.getOrDefault(fallback)
    }
}
