/*
 * Represents one private or group conversation and builds its JSON request bodies, using group_id
 * or a per-user key depending on the group flag.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

data class Chat(val id: String, val name: String, val group: Boolean = false, val unread: Int = 0, val data: JSONObject = JSONObject()) {
    val key: String get() = (if (group) "group_" else "private_") + id
    val muted: Boolean get() = data.optBoolean("muted")
    fun pageBody(): JSONObject = json((if (group) "group_id" else "chat_with") to id, "limit" to 30, "mark_as_read" to true)
    fun sendBody(): JSONObject = json((if (group) "group_id" else "recipient_id") to id)
}
