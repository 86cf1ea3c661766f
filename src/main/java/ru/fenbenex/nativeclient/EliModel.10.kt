/*
 * Holds the client's screen state in one StateFlow and runs contact, chat, profile and group
 * actions against the server API. Each action sends a request, patches the cached AppState where
 * the reply allows an immediate update, then calls refresh. Writes go through the private
 * MutableStateFlow, while observers read only the read-only state view. Actions whose result can
 * arrive after a different login first check the current user before applying it.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class EliModel(application: Application) : AndroidViewModel(application) {
    val app: EliApplication = application as EliApplication
    val api: EliApi = app.api
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable.asStateFlow()
    /**
     * Ids of contact requests with a response in flight. A second respondRequest for the same id
     * is ignored until the first ends, and removal sits in finally so a failed request also frees
     * the id.
     */
    private val pendingContacts = mutableSetOf<String>()

    suspend fun acceptContactQr(token: String): String {
        val owner = state.value.me?.optString("id") ?: error("Войдите в аккаунт")
        val contact = (api.request("/contacts/qr/accept", json("token" to token)) as JSONObject).getJSONObject("user")
        // The account may have changed while the request was running.
        if (state.value.me?.optString("id") != owner) return ""
        val id = contact.getString("id")
        val current = state.value
        mutable.value = current.copy(
            chats = (current.chats + Chat(id, displayName(contact), false, data = contact)).distinctBy { it.key },
            requests = current.requests.filterNot { it.optJSONObject("user")?.optString("id") == id },
        )
        refresh()
        return displayName(contact)
    }

    fun respondRequest(id: String, accept: Boolean) {
        if (!pendingContacts.add(id)) return
        task {
            try {
                api.request("/contacts/respond", json("user_id" to id, "action" to if (accept) "accept" else "reject"))
                refresh()
            } finally {
                pendingContacts.remove(id)
            }
        }
    }

    fun rename(chat: Chat, name: String) {
        val owner = app.vault.get("logged_in_user") ?: return
        task {
            val response = api.request("/contacts/${chat.id}/rename", json("name" to name)) as JSONObject
            // Drop the result if another user logged in meanwhile.
            if (app.vault.get("logged_in_user") != owner) return@task
            app.contactNotificationNames.rename(owner, chat.id, response.optString("contact_name"))
            val renamed = chat.copy(
                name = response.optString("contact_name").ifBlank { chat.data.optString("name") },
                data = JSONObject(chat.data.toString()).put("contact_name", response.optString("contact_name")),
            )
            val current = state.value
            mutable.value = current.copy(
                chats = current.chats.map { if (it.key == chat.key) renamed else it },
                chat = if (state.value.chat?.key == chat.key) renamed else state.value.chat,
            )
            refresh()
        }
    }

    fun profile(name: String, about: String) { task { api.request("/profile", json("name" to name, "about" to about)); refresh() } }

    fun muteChat(chat: Chat) {
        // Toggles mute by sending the opposite of the cached muted flag, which counts as false
        // when absent.
        task { api.request("/chat/mute", json((if (chat.group) "group_id" else "peer_id") to chat.id).put("muted", !chat.data.optBoolean("muted"))); refresh() }
    }

    fun clearChat(chat: Chat) {
        task { api.request("/chat/clear", json((if (chat.group) "group_id" else "peer_id") to chat.id)); if (state.value.chat?.key == chat.key) mutable.value = state.value.copy(messages = emptyList()); refresh() }
    }

    fun createGroup(name: String, members: List<String>) {
        task {
            val response = api.request("/groups", json("name" to name, "member_ids" to JSONArray(members))) as JSONObject
            refresh(); val group = response.getJSONObject("group"); open(Chat(group.getString("id"), group.getString("name"), true, data = group))
        }
    }
}
