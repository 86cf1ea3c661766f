/*
 * Holds the chat screen's AppState in one MutableStateFlow and changes it only by writing a
 * modified copy of the current value. Actions read state.value, start network work through task,
 * and on return compare the saved chatVersion or signed-in user id so that a late result is
 * dropped. Ids removed locally go to RemovedMessages, which also gets a flow of the open chat's
 * category and key, and every later message list passes through its filter. Drafts are kept in
 * api.vault under draftKey.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class EliModel(application: Application) : AndroidViewModel(application) {
    val api = EliApi(application)
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable
    /**
     * Saved before a request and compared after it; a different value means the result belongs to
     * an older chat.
     */
    internal var chatVersion = 0L
    /**
     * Destination key paired with its operation id, kept until the forward succeeds.
     */
    private var pendingBatchForward: Pair<String, String>? = null
    private val removedMessages = RemovedMessages(viewModelScope, mutable.map { "${it.chat?.category.orEmpty()} ${it.chat?.key.orEmpty()}" })
    /**
     * Read at the start of the context task and passed to pagePins with that response.
     */
    private var pinnedRevision = 0L

    fun jumpToMessage(id: String) {
        if (id.isBlank()) return

        // If the message is already loaded, only the jump target is set and no request is made.
        if (state.value.messages.any { it.optString("id") == id }) {
            mutable.value = state.value.copy(jumpMessageId = id)
            return
        }

        val opened = state.value.chat ?: return
        val version = chatVersion
        task {
            val mutationRevision = pinnedRevision
            val body = opened.pageBody().put("mark_as_read", false)
            val response = read("/messages/$id/context", body)

            // Ignore the result if another chat was opened meanwhile.
            if (version != chatVersion) return@task

            val current = state.value
            // The context page replaces the whole message list, minus removed ids, with pins
            // merged in.
            val contextMessages = removedMessages.filter(objects(response, "messages"))
            val mergedMessages = messagesWithPins(contextMessages, pagePins(response, mutationRevision))
            // jumpHighlight is set only on this path; the already-loaded path leaves it as it was.
            mutable.value = current.copy(
                messages = mergedMessages,
                pinned = pagePins(response, mutationRevision),
                hasMore = response.optBoolean("has_more"),
                jumpMessageId = id,
                jumpHighlight = true,
            )
        }
    }

    fun clearJump(id: String) {
        // A late clear for an older target must not cancel a newer jump.
        if (state.value.jumpMessageId != id) return
        mutable.value = state.value.copy(jumpMessageId = "")
    }

    fun latestMessages() {
        val chat = state.value.chat ?: return
        open(chat)
    }

    internal fun removeMessages(ids: Set<String>) {
        // Ids are added before filtering so the filter already drops them. For example, while
        // editing m5, removing {m5} clears editing and empties the draft.
        removedMessages.add(ids)
        val current = state.value
        mutable.value = current.copy(
            messages = removedMessages.filter(current.messages),
            pinned = removedMessages.filter(current.pinned),
            reply = current.reply?.takeUnless { ids.contains(it.optString("id")) },
            editing = current.editing?.takeUnless { ids.contains(it.optString("id")) },
            draft = if (ids.contains(current.editing?.optString("id"))) "" else current.draft,
            jumpMessageId = current.jumpMessageId.takeUnless { ids.contains(it) }.orEmpty(),
        )
    }

    fun deleteMessages(messages: List<JSONObject>) {
        // Messages the user may not delete are dropped; if none remain, nothing is sent.
        val selected = messages.filter { canDeleteMessage(state.value.me, it) }
        if (selected.isEmpty()) return
        val user = state.value.me?.optString("id")
        task {
            api.request("/api/messages/batch/delete", json("message_ids" to JSONArray(selected.map { it.getString("id") })))
            // If a different user signed in during the request, local state is left untouched.
            if (state.value.me?.optString("id") == user) {
                removeMessages(selected.map { it.optString("id") }.toSet())
                refresh()
            }
        }
    }

    fun forwardMessages(messages: List<JSONObject>, recipient: Chat, onSuccess: () -> Unit) {
        if (state.value.forwarding) return
        val selected = messages.sortedBy(::messageSortKey)
        if (selected.isEmpty()) return
        val user = state.value.me?.optString("id")
        // Sorting first gives the same key whatever the selection order. For example, user u1,
        // recipient key c9 and ids a, b give "u1:c9:a, b".
        val destinationKey = "$user:${recipient.key}:${selected.joinToString { it.optString("id") }}"
        // The same forward keeps its operation id until it succeeds.
        val operationId =
            if (pendingBatchForward?.first == destinationKey) pendingBatchForward!!.second
            else UUID.randomUUID().toString().also { pendingBatchForward = destinationKey to it }
        // This flag blocks a second forward at the first check until the finally block clears it.
        mutable.value = state.value.copy(forwarding = true)
        task {
            try {
                api.request(
                    "/api/messages/batch/forward",
                    json(
                        "client_operation_id" to operationId,
                        "message_ids" to JSONArray(selected.map { it.getString("id") }),
                        (if (recipient.group) "recipient_group_id" else "recipient_id") to recipient.id,
                        "favorite_category" to recipient.data.optString("forward_category"),
                    ),
                )
                // This is reached only on success; after an exception the pair stays, so a retry
                // reuses the id.
                pendingBatchForward = null
                if (state.value.me?.optString("id") == user) {
                    onSuccess()
                    open(recipient)
                    refresh()
                }
            } finally {
                mutable.value = state.value.copy(forwarding = false)
            }
        }
    }

    fun forwardToMany(messages: List<JSONObject>, recipients: List<Chat>, onSuccess: () -> Unit) {
        if (state.value.forwarding || messages.isEmpty() || recipients.isEmpty()) return
        val user = state.value.me?.optString("id") ?: return
        // Duplicate ids are removed before sorting so each message is sent once per chat.
        val selected = messages.distinctBy { it.optString("id") }.sortedBy(::messageSortKey)
        val ids = JSONArray(selected.map { it.getString("id") })
        // Recipients sharing a key get a single request.
        val uniqueDestinations = recipients.distinctBy { it.key }
        mutable.value = state.value.copy(forwarding = true)
        task {
            try {
                // Requests run one after another with no operation id. A failure stops the loop
                // after the earlier targets were already sent.
                for (target in uniqueDestinations) {
                    // Stops if the user changed mid-loop.
                    if (state.value.me?.optString("id") != user) return@task
                    api.request(
                        "/api/messages/batch/forward",
                        json(
                            "message_ids" to ids,
                            (if (target.group) "recipient_group_id" else "recipient_id") to target.id,
                            "favorite_category" to target.data.optString("forward_category"),
                        ),
                    )
                }
                if (state.value.me?.optString("id") == user) {
                    onSuccess()
                    refresh()
                }
            } finally {
                // If the user changed, the flag is left as it is.
                if (state.value.me?.optString("id") == user) {
                    mutable.value = state.value.copy(forwarding = false)
                }
            }
        }
    }

    fun reply(message: JSONObject) {
        mutable.value = state.value.copy(reply = message)
    }

    fun cancelCompose() {
        val chat = state.value.chat
        mutable.value = state.value.copy(
            draft = if (state.value.editing != null && chat != null) api.vault[draftKey(chat)].orEmpty() else state.value.draft,
            reply = null,
            editing = null,
        )
    }

    fun edit(message: JSONObject) {
        // Saves the current draft before the message text replaces it, so cancelCompose can
        // restore it.
        saveDraft()
        mutable.value = state.value.copy(editing = message, reply = null, draft = message.optString("text"))
    }

}
