/*
 * Holds the chat client's screen state as an AppState StateFlow and runs account-bound requests in
 * the AccountLifetime scope. Chat page loads capture chatVersion before they start and publish
 * only if it is unchanged, so a later account reset or chat switch discards their results. An
 * endless loop on viewModelScope expires typing indicators once a second, and signal events are
 * collected for the model's whole life. Workspace data is stored only for the user who asked for
 * it. Pin changes are applied locally, keeping the two most recent pins.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import android.os.SystemClock
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class EliModel(application: Application) : AndroidViewModel(application) {
    val app = application as EliApplication
    val api = app.api
    private var poll: Job? = null
    private var refreshJob: Job? = null
    private var restoreJob: Job? = null
    private var openJob: Job? = null
    private var registrationPoll: Job? = null
    private var refreshAgain = false
    // Serialized chat snapshot/page epoch. Requests from a previous account or previous chat must not
    // be able to overwrite the current screen after a reconnect, relogin or rapid chat switch.
    private var chatVersion = 0L
    private var typingTarget: String? = null
    private var typingGroup = false
    private var typingStop: Job? = null
    private var lastTypingAt = 0L
    private var uploadJob: Job? = null
    // Bumped on every local pin change.
    private var pinnedRevision = 0L
    private var notificationTarget: NotificationChatTarget? = null
    private var pendingSend: Pair<String, String>? = null
    private var pendingBatchForward: Pair<String, String>? = null
    var preserveHistoryViewport: ((List<JSONObject>) -> Unit)? = null

    @Volatile private var restartPaused = false
    @Volatile private var expectedRestartUntil = 0L
    private val pendingContacts = mutableSetOf<String>()
    private val removedMessages = RemovedMessages()
    private val lifetime = AccountLifetime(viewModelScope)
    private val accountScope get() = lifetime.scope
    private val sendIds = PersistentSendIds(
        { api.vault.get("pending_send_ids") },
        { api.vault.putDurable("pending_send_ids", it) },
    )

    val workspace = MutableStateFlow(JSONObject())
    /**
     * Bumping chatVersion makes every in-flight page load fail its generation check, so nothing
     * from the old account reaches the new screen. The job fields are only dropped here, and
     * pending sends and typing deadlines are forgotten along with the workspace.
     */
    private fun invalidateAccount() {
        workspace.value = JSONObject()
        lifetime.reset()
        chatVersion++
        refreshJob = null
        restoreJob = null
        poll = null
        openJob = null
        registrationPoll = null
        refreshAgain = false
        pendingSend = null
        pendingBatchForward = null
        typingExpiry.clear()
    }

    private val mutable = MutableStateFlow(AppState(loading = true))
    val state = mutable.asStateFlow()
    /**
     * Maps a typing key to an elapsedRealtime deadline. For example, a deadline of 5000 swept at
     * 5200 is removed, and that key leaves typingPeers.
     */
    private val typingExpiry = mutableMapOf<String, Long>()
    private val attachmentDrafts = AttachmentDraftStore(
        { api.vault.get("attachment_drafts_v1") },
        { api.vault.putDurable("attachment_drafts_v1", it) },
    )

    init {
        viewModelScope.launch {
            // Runs on viewModelScope rather than the account scope, so account resets do not stop
            // it. It writes state only when the active set actually changed, which avoids a state
            // emission every second.
            while (isActive) {
                delay(1_000)
                val now = SystemClock.elapsedRealtime()
                typingExpiry.entries.removeAll { it.value <= now }
                val active = typingExpiry.keys.toSet()
                if (state.value.typingPeers != active) {
                    mutable.value = state.value.copy(typingPeers = active)
                }
            }
        }
        restoreSession()
        viewModelScope.launch { app.signal.events.collect(::handleSignal) }
    }

    private val multipleForwardOperations = mutableMapOf<String, String>()
    private val multipleForwardCompleted = mutableSetOf<String>()
    /**
     * Holds at most 100 entries and evicts the least recently used beyond that.
     */
    private val stickerSendRetries = LruCache<String, String>(100)

    suspend fun refreshWorkspace() {
        // Returns quietly when nobody is signed in. After the suspension it stores the result,
        // tagged with _owner, only if the same user is still signed in.
        val ownerId = state.value.me?.optString("id") ?: return
        val result = api.request("/api/workspace")
        if (state.value.me?.optString("id") == ownerId) workspace.value = result.put("_owner", ownerId)
    }

    suspend fun workspaceRequest(path: String, body: JSONObject): JSONObject {
        // Fails before any network call when no user is present. The result is returned even if
        // the user changed meanwhile, but the workspace is then left untouched.
        val ownerId = state.value.me?.optString("id") ?: throw IllegalStateException("Требуется вход")
        val result = api.request("/api/workspace$path", body)
        if (state.value.me?.optString("id") == ownerId) refreshWorkspace()
        return result
    }

    /**
     * Chats without favorite_owner use the plain page endpoint. Favorite chats add the selected
     * category and the IDs already on screen. For example, with 7000 loaded messages only the last
     * 5000 IDs are sent. put changes the caller's body object in place.
     */
    private suspend fun readPage(chat: Chat, body: JSONObject): JSONObject = if (chat.data.optString("favorite_owner").isBlank()) read("/messages/page", body) else {
        val wholeHistoryBody = body.put("category_id", state.value.favoriteCategory)
        // IDs of the up to 5000 most recently loaded messages.
        val knownIds = JSONArray(state.value.messages.takeLast(5_000).map { it.optString("id") })
        read("/api/favorites/messages", wholeHistoryBody.put("loaded_ids", knownIds))
    }

    fun favoriteFilter(category: String) {
        val chat = state.value.chat ?: return
        // Does nothing outside a favorites chat or when the category is already selected.
        if (chat.data.optString("favorite_owner").isBlank() || state.value.favoriteCategory == category) return
        val generation = ++chatVersion
        openJob?.cancel()
        // Clears the transcript and search up front, so the old category's messages never mix with
        // the new page.
        mutable.value = state.value.copy(favoriteCategory = category, messages = emptyList(), hasMoreHistory = false, loadingHistory = true, searchOpen = false, searchQuery = "")
        openJob = accountScope.launch {
            try {
                val page = readPage(chat, chat.pageBody())
                if (generation == chatVersion) mutable.value = state.value.copy(messages = objects(page, "messages"), hasMoreHistory = page.optBoolean("has_more"), loadingHistory = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == chatVersion) mutable.value = state.value.copy(error = userFacingError(error), loadingHistory = false)
            }
        }
    }

    private fun applyPin(id: String, pinned: Boolean, known: JSONObject? = null) {
        pinnedRevision++
        val current = state.value
        // First account for the loaded transcript, then for the pin collection that has been loaded
        // so far, then for the copy passed in by the caller.
        val source = current.messages.firstOrNull { it.optString("id") == id }
            ?: current.pinned.firstOrNull { it.optString("id") == id }
            ?: known
        val rest = current.pinned.filter { it.optString("id") != id }
        // The source is copied before pinned is set, so the transcript's own object is not
        // changed. Re-pinning an id moves it to the end. For example, pinning c onto [a, b] gives
        // [a, b, c], which is trimmed to [b, c]. An unknown id is only removed.
        val fixed = (if (pinned && source != null) rest + JSONObject(source.toString()).put("pinned", true) else rest)
            .takeLast(2)
        mutable.value = current.copy(
            messages = messagesWithPins(current.messages, fixed),
            pinned = fixed,
        )
    }

}
