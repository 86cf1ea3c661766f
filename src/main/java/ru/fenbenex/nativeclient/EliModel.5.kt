/*
 * A view model that holds the whole app state in one state flow and rebuilds it from periodic
 * heartbeat polls. refreshNow sends the heartbeat, reloads favorite categories, builds and sorts
 * the chat list, and then re-reads the open chat's page to merge it into the current feed. After
 * every suspending call it checks the account id, the lifetime generation or chatVersion, so a
 * late response cannot overwrite newer state. draft stores the composer text per account and chat
 * in the vault.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class EliModel(application: Application) : AndroidViewModel(application) {
    /**
     * refreshNow snapshots this before reading a page and drops the result if it has changed; it
     * is incremented when an open group chat disappears.
     */
    private var chatVersion = 0L
    /**
     * Copied into pinRevision before the page read and passed to pagePins together with that page.
     */
    private var pinnedRevision = 0L
    private val app = application as EliApplication
    private val api = app.api
    private val lifetime = AccountLifetime()
    private val mutable = MutableStateFlow(AppState(language = api.vault.language))
    val state: StateFlow<AppState> = mutable.asStateFlow()
    private val removedMessages = RemovedMessages(api.vault)

    private suspend fun refreshNow() {
        // Without a signed-in user there is nothing to refresh; the generation is kept to detect
        // an account change during the suspending calls.
        val generation = lifetime.generation; val account = state.value.me?.optString("id") ?: return
        val previousChat = state.value.chat; val version = chatVersion; val now = System.currentTimeMillis()
        // With a chat open, its page body is the base of the heartbeat request; otherwise an empty
        // object is used.
        val heartbeatBody = (previousChat?.pageBody() ?: JSONObject())
            .put("client_visible", app.visible)
            // Сводки просим прямо в heartbeat.
            .put("native_summaries", true)
        val heartbeat = read("/heartbeat", heartbeatBody)
        if (!app.visible) backgroundPresence()
        // The heartbeat suspends, so the user may have switched accounts meanwhile.
        if (state.value.me?.optString("id") != account) return
        app.contactNotificationNames.replace(account, heartbeat.objects("users"))
        val categoriesData = api.request("/api/favorites/categories")
        val nextCategories = categoriesData.objects("categories")
        if (!lifetime.current(generation) || state.value.me?.optString("id") != account) return
        mutable.value = state.value.copy(categories = nextCategories)
        // A selected category missing from the fresh list ends the refresh with
        // favoriteFilter(""), and the chat list is not rebuilt in this pass.
        if (state.value.favoriteCategory.isNotBlank() && nextCategories.none { it.optString("id") == state.value.favoriteCategory }) return favoriteFilter("")
        val snapshot = heartbeat.optJSONObject("me") ?: state.value.me
        // Mute flags are looked up as "private:<id>" for users and "group:<id>" for groups; a
        // missing map or key means not muted, e.g. group 7 is muted only if "group:7" is true.
        val mutedChats = snapshot?.optJSONObject("muted_chats")
        val nextChats = heartbeat.objects("users").map { u ->
            Chat(u.getString("id"),
                displayName(u),
                group = false, u.optInt("unread_count"),
                u.put("muted", mutedChats?.optBoolean("private:${u.getString("id")}") ?: false))
        } + heartbeat.objects("groups").map { g ->
            Chat(g.getString("id"), g.optString("name"), group = true,
                g.optInt("unread_count"),
                g.put("muted", mutedChats?.optBoolean("group:${g.getString("id")}") ?: false))
        }
        // Уведомления прочитанных чатов снимаем.
        nextChats.filter { it.unread == 0 }.forEach {
            Notifications.cancelRead(app, NotificationChatTarget(account, it.id, it.group), now = now)
        }
        val preferences = state.value
        // Most recently updated chats come first, and ties go to the chat with more unread
        // messages.
        val sorted = nextChats.sortedWith(
            compareByDescending<Chat> { storedChatUpdatedAt(app, account, it) }
                .thenByDescending { it.unread })
        val requests = heartbeat.objects("contact_requests")
        val nextMe = heartbeat.optJSONObject("me") ?: state.value.me
        // The open chat is swapped for its fresh entry by key, or kept unchanged if the heartbeat
        // no longer lists it.
        val opened = state.value.chat?.let { current -> nextChats.firstOrNull { it.key == current.key } ?: current }
        mutable.value = preferences.copy(me = nextMe, chats = sorted, requests = requests, chat = opened)
        // An open group that vanished is closed: the draft is saved, and the version bump makes
        // pending page merges drop their results.
        if (previousChat?.group == true && nextChats.none { it.key == previousChat.key }) {
            saveDraft(); chatVersion += 1
            mutable.value = state.value.copy(chat = null, messages = emptyList(), pending = emptyList(), composer = "", replying = null, editing = null)
            return openNotificationChat(true)
        }
        openNotificationChat(true)
        if (previousChat == null) return
        val pinRevision = pinnedRevision
        // Пока пользователь листает историю (historyFocus), чат не помечается прочитанным,
        // а лента не подменяется свежей страницей; пины обновляются всегда.
        val page = readPage(previousChat, previousChat.pageBody().put("mark_as_read", !state.value.historyFocus))
        // The page is thrown away if the chat was closed or switched, or the account changed,
        // while it was being read.
        if (version != chatVersion || state.value.chat?.key != previousChat.key || state.value.me?.optString("id") != account) return
        val freshPins = pagePins(page, pinRevision)
        if (state.value.historyFocus) {
            mutable.value = state.value.copy(messages = messagesWithPins(state.value.messages, freshPins), pinnedMessages = freshPins)
            return
        }
        val pageItems = removedMessages.filter(page.objects("messages"))
        val pageIds = pageItems.map { it.optString("id") }.toSet()
        // An empty page gives 0.0, so no old message passes the timestamp test and the feed
        // becomes just this page.
        val boundary = pageItems.firstOrNull()?.optDouble("timestamp") ?: 0.0
        val visibleIds = page.optJSONArray("visible_ids")?.let { ids ->
            (0 until ids.length()).map(ids::optString).toSet()
        }
        // Из старой ленты остаются только сообщения старше свежей страницы и видимые сервером.
        val base = state.value.messages.filter { it.optString("id") !in pageIds && it.optDouble("timestamp") < boundary && (visibleIds == null || it.optString("id") in visibleIds) }
        // has_more from the page applies only when no older messages remain; otherwise the earlier
        // value stays.
        mutable.value = state.value.copy(messages = messagesWithPins(removedMessages.filter(base + pageItems), freshPins), hasMore = if (base.isEmpty()) page.optBoolean("has_more") else state.value.hasMore, error = "", pinnedMessages = freshPins)
    }

    /**
     * Drafts are separate for each account and chat; with no signed-in user the id part is the
     * text "null".
     */
    private fun draftKey(chat: Chat): String = "draft:${state.value.me?.optString("id")}:${chat.key}"

    fun draft(text: String) {
        // The typing notice is sent on every change, including while editing.
        notifyTyping(text)
        mutable.value = state.value.copy(composer = text)
        // В режиме правки черновик не сохраняется.
        if (state.value.editing == null) { val chat = state.value.chat ?: return; api.vault.put(draftKey(chat), text) }
    }

}
