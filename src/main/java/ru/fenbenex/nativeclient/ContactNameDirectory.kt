/*
 * Resolves display names for user ids as seen by one owner account; user and author pull the id
 * and fallback names out of user and message JSON objects.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

data class ContactNameDirectory(
    val owner: String = "",
    private val selfName: String = "",
    private val records: Map<String, ContactNameRecord> = emptyMap(),
) {
    /**
     * Order: a blank owner or id gives the fallback, the owner id gives selfName, then the stored
     * record's alias, then its profile, then the passed alias; blanks fall through to the trimmed
     * fallback, e.g. profile Ann with a blank alias gives Ann.
     */
    fun name(id: String, fallback: String = "Пользователь", alias: String = ""): String {
        val fallbackName = fallback.trim().ifBlank { "Пользователь" }
        if (owner.isBlank() || id.isBlank()) return fallbackName
        if (id == owner) return selfName.ifBlank { fallbackName }
        records[id]?.let { return it.alias.ifBlank { it.profile.ifBlank { alias.trim().ifBlank { fallbackName } } } }
        return alias.trim().ifBlank { fallbackName }
    }

    fun user(user: JSONObject): String = name(
        id = user.optString("id"),
        fallback = user.optString("name").ifBlank { "Контакт" },
        alias = user.optString("contact_name"),
    )

    fun author(message: JSONObject): String {
        // The owner's own messages always show as Вы, ahead of selfName.
        if (owner.isNotBlank() && message.optString("sender_id") == owner) return "Вы"
        return name(
            id = message.optString("sender_id"),
            fallback = message.optString("sender_name").ifBlank { message.optString("user").ifBlank { "Пользователь" } },
        )
    }
}
