/*
 * Derives group typing text from a shared set of string keys built by groupTypingKey, which
 * groupTypingCaption checks for each member; GroupMemberPresence shows typing first, then online,
 * then a last-seen label.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON array encoding keeps group and sender apart, e.g. ["group","g1","u2"]; keys put into
 * peers must come from this same function to match.
 */
internal fun groupTypingKey(group: String, sender: String) = JSONArray(listOf("group", group, sender)).toString()

internal fun groupTypingCaption(group: JSONObject, peers: Set<String>, self: String, names: ContactNameDirectory? = null): String? {
    val id = group.optString("id")
    val members = group.objects("members").distinctBy { it.optString("id") }
    val typing = members
        .filter { it.optString("id") != self && peers.contains(groupTypingKey(id, it.optString("id"))) }
        .map { if (names == null) it.displayName() else it.displayName(names) }
    if (typing.isEmpty()) return null
    // At most two names are shown, so four typists give two names plus " и ещё 2" and the plural
    // verb.
    return typing.take(2).joinToString(", ") +
        (if (typing.size > 2) " и ещё ${typing.size - 2}" else "") +
        (if (typing.size == 1) " печатает…" else " печатают…")
}

@Composable
internal fun GroupMemberPresence(user: JSONObject, typing: Boolean = false) {
    val online = user.optBoolean("online")
    val text = if (typing) "Печатает…" else if (online) "В сети" else lastSeenLabel(user.optDouble("last_seen"))
    Text(
        text,
        color = if (typing || online) EliBlue else EliMuted,
        style = MaterialTheme.typography.labelSmall,
    )
}
