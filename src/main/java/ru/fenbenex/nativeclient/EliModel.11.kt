/*
 * Sends stickers, animated emoji and contact cards through /send_message, and applies profile
 * changes and generic operations, each as a background task that writes its result into the shared
 * AppState flow. Sticker and emoji sends refuse to start while another send or an upload is
 * running. They set the sending flag, then merge the returned message into the list. chatVersion
 * lets a send discard its result if a favorites move happened meanwhile. Every path ends with
 * refresh().
 */
package ru.fenbenex.nativeclient

import android.app.Application
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

// Sending helpers for stickers, animated emoji and contacts, plus the generic
// operation and profile updates.
//
// Members used here but declared elsewhere in the class:
//   fun task(flag: Boolean = false, function: suspend () -> Unit)
//   fun refresh()
//   fun back()
//   suspend fun mediaUpload(uri: Uri, path: String = "/upload", headers: Map<String, String> = emptyMap()): JSONObject
class EliModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Bumped only by a favorites move in operation; sends capture it at start and skip the local
     * merge if it changed.
     */
    private var chatVersion = 0L
    val api = EliApi(app)
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable

    /**
     * Holds at most 128 pending sticker ids, evicting the least recently used, so a very old
     * unsent attempt gets a new id.
     */
    private val stickerSendRetries = LruCache<String, String>(128)

    fun sendSticker(stickerId: String) {
        val chat = state.value.chat ?: return
        if (state.value.sending || state.value.uploadPercent != null) return
        val version = chatVersion
        // For user "u1", chat key "c9" and sticker "s3" the key is "u1:c9:s3"; with no user loaded
        // it becomes ":c9:s3".
        val retryBase = "${state.value.me?.optString("id").orEmpty()}:${chat.key}:$stickerId"
        // The same client message id is reused for repeated attempts until one succeeds.
        val clientMessageId = stickerSendRetries.get(retryBase) ?: UUID.randomUUID().toString().also { stickerSendRetries.put(retryBase, it) }
        mutable.value = state.value.copy(sending = true)
        task {
            val data = api.request(
                "/send_message",
                chat.sendBody().put("favorite_category", state.value.favoriteCategory).put("text", "").put("custom_sticker_id", stickerId).put("client_message_id", clientMessageId)
            )
            // Reached only when the request returns, so an attempt that throws leaves the id
            // cached for the next tap.
            stickerSendRetries.remove(retryBase)
            val message = data.optJSONObject("message")
            if (message != null && version == chatVersion) {
                // Any copy with the same id, for example one already fetched by refresh, is
                // dropped before appending; the list is then re-sorted by the created_at string.
                mutable.value = state.value.copy(
                    messages = (state.value.messages.filterNot { it.optString("id") == message.optString("id") } + message).sortedBy { it.optString("created_at") }
                )
            }
            mutable.value = state.value.copy(sending = false)
            refresh()
        }
    }

    fun sendAnimatedEmoji(item: ServerEmoji) {
        val chat = state.value.chat ?: return
        if (state.value.sending || state.value.uploadPercent != null) return
        val version = chatVersion
        mutable.value = state.value.copy(sending = true)
        task {
            // The finally block clears the sending flag even when the request throws.
            try {
                val data = api.request(
                    "/send_message",
                    chat.sendBody()
                        .put("favorite_category", state.value.favoriteCategory)
                        .put("text", item.emoji)
                        .put("animated_emoji", item.code)
                        .put("client_message_id", UUID.randomUUID().toString())
                )
                val message = data.optJSONObject("message")
                if (message != null && version == chatVersion) {
                    mutable.value = state.value.copy(
                        messages = (state.value.messages.filterNot { it.optString("id") == message.optString("id") } + message).sortedBy { it.optString("created_at") }
                    )
                }
                refresh()
            } finally {
                mutable.value = state.value.copy(sending = false)
            }
        }
    }

    fun shareContact(card: JSONObject, destination: Chat) {
        // No sending guard or version check: the destination may differ from the open chat, so
        // nothing is merged locally and the list relies on refresh.
        task {
            api.request(
                "/send_message",
                destination.sendBody()
                    .put("text", "")
                    .put(
                        "contact",
                        json(
                            "id" to card.optString("id"),
                            "name" to card.displayName(),
                            "avatar" to card.optString("avatar"),
                            "email" to card.optString("email"),
                            "username" to card.optString("username"),
                            "phone" to card.optString("phone")
                        )
                    )
                    .put("client_message_id", UUID.randomUUID().toString())
            )
            mutable.value = state.value.copy(status = "Контакт отправлен")
            refresh()
        }
    }

    fun changeProfile(body: JSONObject) {
        task {
            val data = api.request("/profile", body)
            // The stored user is replaced only when the response carries one.
            data.optJSONObject("user")?.let { mutable.value = state.value.copy(me = it) }
            refresh()
        }
    }

    fun operation(path: String, body: JSONObject = JSONObject(), method: String = "POST", leave: Boolean = false) {
        task {
            val data = api.request(path, body, method)
            // Clearing the list and bumping the version stops in-flight sends from inserting
            // messages into the reloaded chat.
            if (path == "/api/favorites/move") {
                mutable.value = state.value.copy(messages = emptyList())
                chatVersion += 1
            }
            if (leave) back()
            data.optJSONObject("user")?.let { mutable.value = state.value.copy(me = it) }
            // A blank or absent message leaves the previous status shown.
            data.optString("message").takeIf { it.isNotBlank() }?.let { mutable.value = state.value.copy(status = it) }
            refresh()
        }
    }
}
