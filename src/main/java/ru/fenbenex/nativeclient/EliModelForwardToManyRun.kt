/*
 * Forwards the same ordered messages to each distinct chat, one batch request per chat. Progress
 * is stored in multipleForwardOperations and multipleForwardCompleted under a key made of owner,
 * chat key, category and message ids, so a retry with the same input skips finished chats and
 * reuses operation ids. The bookkeeping is cleared and onSuccess runs only after every chat
 * succeeds for the same account, and sending is reset in every outcome.
 */
package ru.fenbenex.nativeclient

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EliModel.forwardToManyRun(
    unique: List<Chat>,
    owner: String,
    ordered: List<JSONObject>,
    ids: JSONArray,
    onSuccess: () -> Unit,
) {
try {
    var delivered = 0

    unique.forEach { chat ->

        // Stop if the account changed while forwarding
        if (state.value.me?.optString("id") != owner) {

            // This returns from forwardToManyRun itself; the finally block still runs and any
            // completed keys stay stored.
            return
        }

        val category = chat.data.optString("forward_category")

        // With owner "u1", chat key "c9", empty category and ids a, b, the key is "u1:c9::a, b",
        // because joinToString separates with ", ".
        val key =
            "${owner}:${chat.key}:$category:" +
                ordered.joinToString {
                    it.optString("id")
                }

        if (key !in multipleForwardCompleted) {
            // The operation id is kept per target so a retry reuses it
            val operationId =
                multipleForwardOperations.getOrPut(key) {
                    UUID.randomUUID().toString()
                }
            try {
                api.request(
                    "/api/messages/batch/forward",
                    json(
                        "client_operation_id" to operationId,
                        "message_ids" to ids,
                        if (chat.group) {
                            "recipient_group_id"
                        } else {
                            "recipient_id"
                        } to chat.id,
                        "favorite_category" to category,
                    ),
                )
                // A target is marked complete only after its request returned without throwing.
                multipleForwardCompleted += key
            } catch (error: Exception) {
                // delivered counts the chats done before this one, so failing on the second of
                // three reports 1 of 3.
                throw IllegalStateException(
                    "Переслано в $delivered из ${unique.size} диалогов. " +
                        "Повторите попытку: уже отправленные не продублируются.",
                    error,
                )
            }
        }

        // Chats skipped as already completed count as delivered as well.
        delivered++
    }

    // If the account changed, the bookkeeping is kept and onSuccess is not called.
    if (
        state.value.me?.optString("id") != owner
    ) return

    unique.forEach { chat ->

        val category =
            chat.data.optString("forward_category")

        // This must be built exactly like the key above, or the entries are never removed.
        val key =
            "${owner}:${chat.key}:$category:" +
                ordered.joinToString {
                    it.optString("id")
                }

        multipleForwardCompleted.remove(key)
        multipleForwardOperations.remove(key)
    }

    onSuccess()
    refresh()
} finally {

    mutable.value =
        state.value.copy(
            sending = false,
        )
}
}
