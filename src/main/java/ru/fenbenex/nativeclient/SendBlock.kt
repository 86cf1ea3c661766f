/*
 * Sends a new message, or edits an existing one, then merges the returned message into state and
 * clears what the send used. The id is acknowledged and pendingSend cleared only after the request
 * returns, so a throwing request skips both. State tied to the open chat changes only while
 * version still equals chatVersion.
 */
package ru.fenbenex.nativeclient

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EliModel.sendBlock(
    editing: JSONObject?,
    text: String,
    chat: Chat,
    snapshot: AppState,
    files: List<JSONObject>,
    extra: JSONObject?,
    version: Long,
    me: JSONObject,
    fingerprint: String,
    attachmentIds: Set<String>,
    preserveDraft: Boolean
) {
    // Runs on the IO dispatcher; the same user id and fingerprint are later passed to acknowledge.
    val clientMessageId = withContext(Dispatchers.IO) {
        sendIds.id(me.optString("id"), fingerprint)
    }
    val response = (
        if (editing != null) {
            api.request("/messages/${editing.getString("id")}/edit", json("text" to text))
        } else {
            val payload = (chat.sendBody()
                .put("favorite_category", snapshot.favoriteCategory)
                .put("text", text)
                .put("files", JSONArray(files))
                .put("client_message_id", clientMessageId))
            // A reply target is attached only when the draft is not preserved.
            snapshot.reply.takeIf { !preserveDraft }?.let { payload.put("reply_to", it.getString("id")) }
            extra?.keys()?.forEach { key -> payload.put(key, extra.get(key)) }
            api.request("/send_message", payload)
        }
        )
    val message = response.optJSONObject("message")
    if (message != null && version == chatVersion) {
        val current = mutable.value
        // Drops any copy with the same id before adding, so a resent message appears once, then
        // re-sorts by timestamp.
        mutable.value = current.copy(
            messages = (current.messages.filterNot { it.optString("id") == message.optString("id") } + message)
                .sortedWith(SendTimestampComparator())
        )
    }
    sendIds.acknowledge(me.optString("id"), fingerprint)
    pendingSend = null
    if (attachmentIds.isNotEmpty()) {
        val scopeKey = "${me.optString("id")}:${chat.key}"
        // Only attachments sent with this message are released and removed; any others stay
        // pending.
        val pending = attachmentDrafts.get(scopeKey).orEmpty().filter { it.id in attachmentIds }
        pending.forEach { releasePendingAttachment(app, it) }
        attachmentDrafts.removeAccepted(scopeKey, attachmentIds)
        if (version == chatVersion) {
            mutable.value = state.value.copy(attachments = attachmentDrafts.get(scopeKey).orEmpty())
        }
    }
    val draftKey = "draft:${me.optString("id")}:${chat.key}"
    // The stored draft is cleared only if it still equals the sent text, so newer typing survives.
    if (!preserveDraft && editing == null && api.vault.get(draftKey) == text) api.vault.put(draftKey, "")
    mutable.value = state.value.copy(sending = false)
    if (!preserveDraft && version == chatVersion && state.value.draft == text) {
        mutable.value = state.value.copy(
            draft = if (editing == null) "" else api.vault.get(draftKey) ?: "",
            editing = null,
            reply = null
        )
    }
    refresh()
}
