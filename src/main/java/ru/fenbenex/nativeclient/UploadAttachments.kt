/*
 * Retains picked URIs as pending attachments, appends them to the chat's attachment queue and
 * merges any shared caption into its text draft; anything retained is released on a stale
 * generation or failure.
 */
package ru.fenbenex.nativeclient

import android.net.Uri

internal suspend fun uploadAttachments(model: EliModel, uris: List<Uri>, generation: Long, queueKey: String, chat: Chat, sharedCaption: String?, owner: String) {
    val attached = ArrayList<PendingAttachment>()
    try {
        uris.forEach { uri -> attached += retainPendingAttachment(model.app, uri) }
        if (!model.lifetime.current(generation)) {
            attached.forEach { attachment -> releasePendingAttachment(model.app, attachment) }
            return
        }
        val next = model.attachmentDrafts[queueKey].orEmpty() + attached
        model.attachmentDrafts[queueKey] = next
        // Only the open chat gets its visible state updated and its caption merged via
        // model.draft; for any other chat the caption goes straight into the vault draft.
        if (model.state.value.chat?.key == chat.key) {
            model.mutable.value = model.state.value.copy(attachments = next)
            if (!sharedCaption.isNullOrBlank()) {
                val currentDraft = model.state.value.draft
                // Blank parts are skipped, so an empty draft plus caption "hi" gives "hi", not
                // "\nhi".
                val merged = listOf(currentDraft, sharedCaption).filterNot { it.isBlank() }.joinToString("\n")
                model.draft(merged)
            }
        } else if (!sharedCaption.isNullOrBlank()) {
            val current = model.api.vault.get("draft:$owner:${chat.key}") ?: ""
            val merged = listOf(current, sharedCaption).filterNot { it.isBlank() }.joinToString("\n")
            model.api.vault.put("draft:$owner:${chat.key}", merged)
        }
    } catch (error: Throwable) {
        // Retained attachments must not leak when the upload fails
        attached.forEach { attachment -> releasePendingAttachment(model.app, attachment) }
        throw error
    }
}
