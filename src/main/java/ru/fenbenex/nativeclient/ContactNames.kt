/*
 * Collects each contact's nickname and alias for the signed-in user into one directory, which
 * LocalContactNames hands to composables and which display names and chat previews read. Entries
 * are keyed by user id and filled in a fixed order, so later sources win: cached aliases, then
 * group members, then direct chats.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import org.json.JSONObject

val LocalContactNames: ProvidableCompositionLocal<ContactNameDirectory> =
    compositionLocalOf { ContactNameDirectory() }

fun contactNamesFor(
    state: AppState,
    cachedAliases: Map<String, String> = emptyMap(),
    fallbackOwner: String = "",
): ContactNameDirectory {
    // Uses fallbackOwner only when the signed-in id is blank, and an empty directory is returned
    // when there is no owner at all.
    val owner = state.me?.optString("id").orEmpty().ifBlank { fallbackOwner }
    if (owner.isBlank()) return ContactNameDirectory()
    val records = linkedMapOf<String, ContactNameRecord>()

    cachedAliases.forEach { (id, alias) ->
        if (id.isNotBlank() && alias.isNotBlank()) {
            records[id] = ContactNameRecord("", alias.trim())
        }
    }

    state.chats.filter { it.group }.forEach { chat ->
        chat.data.objects("members").forEach { member ->
            val id = member.optString("id")
            if (id.isBlank()) return@forEach
            val nickname = member.optString("name").trim()
            // A member without a contact_name key keeps the alias already recorded for that id,
            // such as a cached one, while a present but empty key clears it.
            val alias = if (member.has("contact_name")) {
                member.optString("contact_name").trim()
            } else {
                records[id]?.alias.orEmpty()
            }
            records[id] = ContactNameRecord(nickname, alias)
        }
    }

    state.chats.filter { !it.group }.forEach { chat ->
        val id = chat.id
        val nickname = chat.data.optString("name").trim().ifBlank {
            chat.name.trim()
        }
        // Direct-chat entries take the alias only from the chat's own data, so any earlier alias
        // for that id is replaced.
        records[id] = ContactNameRecord(nickname, chat.data.optString("contact_name").trim())
    }
    return ContactNameDirectory(
        owner,
        state.me?.optString("name").orEmpty(),
        records.toMap(),
    )
}

fun JSONObject.displayName(names: ContactNameDirectory): String =
    names.user(this)

fun chatLastMessagePreview(chat: Chat, names: ContactNameDirectory): String {
    if (!chat.data.has("last_message_text")) {
        return chat.data.optString("last_message_preview").ifBlank { "Нет сообщений" }
    }
    val text = chat.data.optString("last_message_text")
    val senderId = chat.data.optString("last_message_sender_id")
    // The blank check keeps an empty sender id from matching an empty owner and getting the
    // own-message prefix.
    return if (senderId == names.owner && senderId.isNotBlank()) "Вы: $text"
    else if (chat.group) {
        val fallback = chat.data.optString("last_message_sender_name")
        "${names.name(senderId, fallback)}: $text"
    } else text
}
