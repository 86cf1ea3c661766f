/*
 * Sends a new message or edits an existing one, merges the returned message into local state,
 * clears accepted attachment drafts and the matching saved draft, then refreshes. Chat-visible
 * changes apply only while version still equals chatVersion, so a response arriving after a chat
 * switch leaves the new chat alone.
 */
package ru.fenbenex.nativeclient

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EliModel.completeSend(
    editing: JSONObject?,
    text: String,
    chat: Chat,
    snapshot: AppState,
    files: List<JSONObject>,
    sendId: String,
    extra: JSONObject?,
    version: Long,
    attachmentIds: Set<String>,
    me: JSONObject,
    preserveDraft: Boolean,
) {
    // When editing, only the new text goes to that message's edit path; otherwise a full send body
    // is built.
    val response = editing?.let {
        api.request("/messages/${it.getString("id")}/edit", json("text" to text))
    } ?: api.request(
        "/send_message",
        chat.sendBody()
            .put("favorite_category", snapshot.favoriteCategory)
            .put("text", text)
            .put("files", JSONArray(files))
            .put("client_message_id", sendId)
            .apply {
                snapshot.reply?.takeUnless { preserveDraft }?.let { put("reply_to", it.getString("id")) }
                extra?.let { source ->
                    source.keys().forEach { key -> put(key, source.get(key)) }
                }
            },
    )
    // Any stored message with the same id is removed before appending, so a repeated response
    // replaces it instead of duplicating it.
    if (version == chatVersion) response.optJSONObject("message")?.let { message ->
        mutable.value = state.value.copy(
            messages = (state.value.messages.filterNot { it.optString("id") == message.optString("id") } + message)
                .sortedWith(SendTimestampComparator()),
        )
    }
    pendingSend = null
    if (attachmentIds.isNotEmpty()) {
        val scope = "${me.optString("id")}:${chat.key}"
        attachmentDrafts.removeAccepted(scope, attachmentIds)
        if (version == chatVersion) mutable.value = state.value.copy(
            attachments = attachmentDrafts.get(scope).orEmpty(),
        )
    }
    val draftScope = "${me.optString("id")}:${chat.key}"
    val draftKey = "draft:$draftScope"
    // The vault draft is cleared only if it still equals the sent text, which keeps any newer
    // draft.
    if (!preserveDraft && editing == null && api.vault.get(draftKey) == text) api.vault.put(draftKey, "")
    mutable.value = state.value.copy(
        sending = false,
    )
    if (!preserveDraft && version == chatVersion && state.value.draft == text) {
        mutable.value = state.value.copy(
            draft = editing?.let { api.vault.get(draftKey).orEmpty() }.orEmpty(),
            reply = null,
            editing = null,
        )
    }
    refresh()
}
