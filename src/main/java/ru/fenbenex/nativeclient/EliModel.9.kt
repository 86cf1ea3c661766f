/*
 * Runs chat actions (forwarding, pinning, reacting, deleting, contact requests and user search)
 * against EliApi and keeps the results in a single AppState flow. Each action records the
 * signed-in user id before its request and applies the result only if that same user is still
 * signed in afterwards. Busy flags such as forwarding, pinningIds and contactSending are set
 * before the request starts and cleared in a finally block, so a failed request still releases
 * them.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class EliModel(application: Application) : AndroidViewModel(application) {
    val api = EliApi(application)
    /**
     * The only writer of state; each update copies the current value, so flags set by other
     * running actions are kept.
     */
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable.asStateFlow()

    /**
     * Only one forward runs at a time. The recipient field name depends on whether the chat is a
     * group, and a missing forward_category is sent as an empty string, because optString returns
     * one.
     */
    fun forwardMessage(message: JSONObject, recipient: Chat, onSuccess: () -> Unit) {
        if (state.value.forwarding) return
        val owner = state.value.me?.optString("id")

        mutable.value = state.value.copy(forwarding = true)

        task {
            try {
                api.request(
                    "/messages/${message.getString("id")}/forward",
                    json(
                        (if (recipient.group) "recipient_group_id" else "recipient_id") to recipient.id,
                        "favorite_category" to recipient.data.optString("forward_category"),
                    ),
                )

                // Ignore the result if another user signed in meanwhile.
                if (state.value.me?.optString("id") != owner) return@task

                onSuccess()
                // onSuccess runs before open and refresh, and only for the user who started the
                // forward.
                open(recipient)
                refresh()
            } finally {
                mutable.value = state.value.copy(forwarding = false)
            }
        }
    }

    /**
     * Pin toggles the message's current pinned flag through setMessagePin; any other action is
     * sent with the user id taken now, before the request.
     */
    fun messageAction(message: JSONObject, action: String, body: JSONObject = JSONObject()) {
        if (action == "pin") {
            setMessagePin(message, !message.optBoolean("pinned"))
            return
        }

        val owner = state.value.me?.optString("id")

        task {
            sendMessageAction(message, this, action, body, owner)
        }
    }

    fun setMessagePin(message: JSONObject, pinned: Boolean) {
        val id = message.optString("id")
        val owner = state.value.me?.optString("id")
        // With no chat open, nothing is sent; the chat is kept so its key can be compared once the
        // response arrives.
        val chat = state.value.chat ?: return

        // Blank ids and ids already being pinned are dropped, so a double tap sends one request
        // per id.
        if (id.isBlank() || id in state.value.pinningIds) return

        mutable.value = state.value.copy(pinningIds = state.value.pinningIds + id)

        task {
            try {
                val response = api.request(
                    "/messages/$id/pin",
                    json("pinned" to pinned),
                )

                // The server's pinned value is applied, not the requested one, and only while the
                // same user and chat are current; refresh runs either way.
                if (state.value.me?.optString("id") == owner && state.value.chat?.key == chat.key) {
                    applyPin(id, response.optBoolean("pinned"), message)
                }
                refresh()
            } finally {
                mutable.value = state.value.copy(pinningIds = state.value.pinningIds - id)
            }
        }
    }

    /**
     * The query is URL-encoded, so "a b" is sent as q=a+b.
     */
    suspend fun search(query: String): List<JSONObject> =
        api.request("/contacts/search?q=${URLEncoder.encode(query, "UTF-8")}").objects("users")

    fun contactRequest(id: String) {
        val current = state.value
        val owner = current.me?.optString("id") ?: return
        // Proceeds only when contactAction reports "add" for this id and a user is signed in.
        if (contactAction(id, current) != "add") return

        mutable.value = state.value.copy(contactSending = state.value.contactSending + id)

        task {
            try {
                val result = api.request("/contacts/request", json("user_id" to id))

                if (state.value.me?.optString("id") != owner) return@task

                if (result.optString("status") == "accepted") {
                    val detail = api.request("/contacts/card/$id")
                    val user = detail.getJSONObject("user")

                    // distinctBy keeps the first entry per key, so an existing chat wins over the
                    // new one.
                    mutable.value = state.value.copy(chats = (state.value.chats + Chat(
                        id = id,
                        group = false,
                        name = user.displayName(),
                        data = user,
                    )).distinctBy { it.key })
                } else {
                    // Records a pending outgoing request that holds only the user id.
                    mutable.value = state.value.copy(
                        requests = state.value.requests + json(
                            "direction" to "outgoing",
                            "user" to json("id" to id),
                        ),
                    )
                }

                refresh()
            } finally {
                // Only the user who sent the request clears its pending mark.
                if (state.value.me?.optString("id") == owner) {
                    mutable.value = state.value.copy(contactSending = state.value.contactSending - id)
                }
            }
        }
    }

}

private suspend fun sendMessageAction(
    message: JSONObject,
    model: EliModel,
    action: String,
    body: JSONObject,
    owner: String?,
) {
    // react becomes a POST to the reactions path and delete becomes a DELETE; any other action
    // returns before sending a request.
    val path = when (action) {
        "react" -> "/messages/${message.getString("id")}/reactions"
        "delete" -> "/messages/${message.getString("id")}"
        else -> return
    }

    val response = model.api.request(
        path = path,
        method = if (action == "delete") "DELETE" else "POST",
        body = body,
    )

    if (model.state.value.me?.optString("id") != owner) return
    if (action == "react") model.replaceMessage(response)
    model.refresh()
}
