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
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.URLEncoder
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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
    internal var chatVersion = 0L
    private var typingTarget: String? = null
    private var typingGroup = false
    private var typingStop: Job? = null
    private var lastTypingAt = 0L
    private var uploadJob: Job? = null
    // Bumped on every local pin change.
    private var pinnedRevision = 0L
    private var notificationTarget: NotificationChatTarget? = null
    internal var pendingSend: Pair<String, String>? = null
    private var pendingBatchForward: Pair<String, String>? = null
    var preserveHistoryViewport: ((List<JSONObject>) -> Unit)? = null

    @Volatile private var restartPaused = false
    @Volatile internal var expectedRestartUntil = 0L
    private val pendingContacts = mutableSetOf<String>()
    private val removedMessages = RemovedMessages()
    internal val lifetime = AccountLifetime(viewModelScope)
    internal val accountScope get() = lifetime.scope
    internal val sendIds = PersistentSendIds(
        { api.vault.get("pending_send_ids") },
        { api.vault.putDurable("pending_send_ids", it) },
    )

    val workspace = MutableStateFlow(JSONObject())
    /**
     * Bumping chatVersion makes every in-flight page load fail its generation check, so nothing
     * from the old account reaches the new screen. The job fields are only dropped here, and
     * pending sends and typing deadlines are forgotten along with the workspace.
     */
    internal fun invalidateAccount() {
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

    internal val mutable = MutableStateFlow(AppState(loading = true))
    val state = mutable.asStateFlow()
    /**
     * Maps a typing key to an elapsedRealtime deadline. For example, a deadline of 5000 swept at
     * 5200 is removed, and that key leaves typingPeers.
     */
    internal val typingExpiry = mutableMapOf<String, Long>()
    internal val attachmentDrafts = AttachmentDraftStore(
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
        viewModelScope.launch { app.signal.events.collect(EliModelEventCollector(this@EliModel)) }
    }

    internal val multipleForwardOperations = mutableMapOf<String, String>()
    internal val multipleForwardCompleted = mutableSetOf<String>()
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

    /** Saves a named set of contacts for group calls; the workspace then lists it in contact_sets. */
    suspend fun saveContactSet(setId: String, name: String, ids: List<String>) {
        workspaceRequest("/contact-sets", json("id" to setId, "name" to name, "members" to JSONArray(ids)))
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
        mutable.value = state.value.copy(favoriteCategory = category, messages = emptyList(), hasMore = false, chatLoading = true)
        openJob = accountScope.launch {
            try {
                val page = readPage(chat, chat.pageBody())
                if (generation == chatVersion) mutable.value = state.value.copy(messages = objects(page, "messages"), hasMore = page.optBoolean("has_more"), chatLoading = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == chatVersion) mutable.value = state.value.copy(error = userFacingError(error), chatLoading = false)
            }
        }
    }

    fun createFavoriteCategory(name: String, hue: Float) = operation("/api/favorites/categories", json("id" to "", "name" to name, "hue" to hue))

    fun renameFavoriteCategory(category: JSONObject, name: String, hue: Float) = operation("/api/favorites/categories", json("id" to category.optString("id"), "name" to name.trim(), "hue" to hue))

    fun setFavoriteHue(category: JSONObject, hue: Float) = operation("/api/favorites/categories", json("id" to category.optString("id"), "name" to category.optString("name"), "hue" to hue))

    /** Deletes a favourites category; its messages stay under «Все», which the filter returns to. */
    fun deleteFavoriteCategory(category: JSONObject) {
        operation("/api/favorites/categories/${category.optString("id")}", method = "DELETE")
        favoriteFilter("")
    }

    internal fun applyPin(id: String, pinned: Boolean, known: JSONObject? = null) {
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

    /**
     * Scopes the key by the current user's id, so the same chat key yields different keys under
     * different accounts.
     */
    private fun attachmentKey(chat: Chat) = "${state.value.me?.optString("id")}:${chat.key}"

    // Pins from a stale page revision are ignored in favour of the current ones.
    private fun pagePins(page: JSONObject, revision: Long): List<JSONObject> = if (revision == pinnedRevision) {
        // Drops removed messages first, then keeps only the last two pins.
        removedMessages.filter(page.objects("pinned_messages")).takeLast(2)
    } else {
        state.value.pinned
    }

    /**
     * Sends active=true at most once every two seconds per chat. With keystrokes at 0, 1500 and
     * 2100 ms, sends happen at 0 and 2100. Every call restarts the four-second timer that
     * withdraws the indicator.
     */
    private fun notifyTyping(text: String) {
        val chat = state.value.chat ?: return
        if (state.value.editing != null) return
        if (text.isBlank()) {
            stopTyping()
            return
        }
        if (!app.signal.connected.value) return
        // Switching chats withdraws the old indicator first; stopTyping clears typingTarget, so
        // the check below sends for the new chat right away.
        if (typingTarget != chat.id || typingGroup != chat.group) stopTyping()
        val now = SystemClock.elapsedRealtime()
        if (now - lastTypingAt >= 2_000L || typingTarget == null) {
            // A failed send is swallowed, and the throttle timestamp and target are still
            // recorded.
            runCatching {
                app.signal.send(
                    json(
                        "type" to "typing",
                        (if (chat.group) "group_id" else "target_id") to chat.id,
                        "active" to true
                    )
                )
            }
            lastTypingAt = now
            typingTarget = chat.id
            typingGroup = chat.group
        }
        // Typing indicator is withdrawn automatically after a pause.
        typingStop?.cancel()
        typingStop = accountScope.launch {
            delay(4_000)
            stopTyping()
        }
    }

    /**
     * Tells the server only when an indicator was announced and the connection is up, but always
     * clears the local typing state.
     */
    private fun stopTyping() {
        typingStop?.cancel()
        val target = typingTarget
        if (target != null && app.signal.connected.value) {
            runCatching {
                app.signal.send(
                    json(
                        "type" to "typing",
                        (if (typingGroup) "group_id" else "target_id") to target,
                        "active" to false
                    )
                )
            }
        }
        typingTarget = null
        lastTypingAt = 0L
    }
    /**
     * The target stays pending if its chat is not yet in the list, so a later openNotificationChat
     * call after the refresh can still open it.
     */
    fun notificationChat(target: NotificationChatTarget) {
        notificationTarget = target
        openNotificationChat()
        refresh()
    }

    private fun openNotificationChat(authoritative: Boolean = false) {
        val target = notificationTarget ?: return
        val current = state.value.me ?: return
        // While the pin screen is shown, the target is kept pending.
        if (state.value.pin) return
        // A notification for another account is dropped with a notice rather than opening a chat.
        if (target.account != current.optString("id")) {
            notificationTarget = null
            mutable.value = state.value.copy(
                info = "Уведомление относится к другому аккаунту"
            )
            return
        }
        val chat = state.value.chats.firstOrNull { it.key == target.key }
        if (chat != null) {
            notificationTarget = null
            open(chat)
            if (target.messageId.isNotBlank()) jumpToMessage(target.messageId)
        } else if (authoritative) {
            notificationTarget = null
            mutable.value = state.value.copy(
                info = "Диалог недоступен или вы больше не его участник"
            )
        }
    }
    fun beginExpectedRestart() {
        restartPaused = true
        expectedRestartUntil = SystemClock.elapsedRealtime() + 60_000L
    }

    fun endExpectedRestart() {
        restartPaused = false
    }

    /**
     * Calls while a restore is running are ignored. A restored session, or one that stops at the
     * PIN or device check, ends the restore. Cancellation is rethrown so it is not reported
     * as a failure. Other errors keep restoring true and show a message, so the user stays on the
     * restore screen.
     */
    fun restoreSession() {
        if (restoreJob?.isActive == true) return
        mutable.value = state.value.copy(restoring = true, startupError = "")
        restoreJob = accountScope.launch {
            try {
                authenticated(read("/auth/me"))
                mutable.value = state.value.copy(restoring = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                app.incidents.capture(error)
                if (sessionRejected(error)) {
                    api.cookies.clear()
                    api.vault.put("logged_in_user", null)
                    mutable.value = AppState()
                    api.vault.get("registration_token")?.let(::watchRegistration)
                } else {
                    mutable.value = state.value.copy(
                        restoring = true,
                        startupError = userFacingError(error)
                    )
                }
            }
        }
    }

    /**
     * Every read goes through retryChatRead around the plain API request.
     */
    private suspend fun read(path: String, body: JSONObject? = null): JSONObject = retryChatRead {
        api.request(path, body)
    }

    fun clearNotice() {
        mutable.value = mutable.value.copy(info = "", error = "")
    }

    /**
     * A background task neither sets loading nor shows its error; a session rejection resets the
     * account in both modes.
     */
    private fun task(background: Boolean = false, block: suspend () -> Unit) {
        accountScope.launch {
            if (!background) mutable.value = mutable.value.copy(loading = true, error = "", info = "")
            runCatching { block() }.onFailure { error ->
                app.incidents.capture(error)
                if (sessionRejected(error)) {
                    invalidateAccount()
                    registrationPoll?.cancel()
                    api.cookies.clear()
                    api.vault.put("logged_in_user", null)
                    mutable.value = AppState()
                    api.vault.get("registration_token")?.let(::watchRegistration)
                } else if (background) {
                    mutable.value = mutable.value.copy(loading = false)
                } else {
                    mutable.value = mutable.value.copy(loading = false, error = userFacingError(error))
                }
            }.onSuccess {
                if (!background) mutable.value = mutable.value.copy(loading = false)
            }
        }
    }

    fun login(identifier: String, password: String) {
        if (state.value.loading) return
        // A pending registration poll and its token are discarded so they cannot compete with this
        // login.
        invalidateAccount()
        registrationPoll?.cancel()
        api.vault.put("registration_token", null)
        // Setting loading synchronously makes a second tap return at the guard above before the
        // task coroutine starts.
        mutable.value = state.value.copy(loading = true, error = "")
        task {
            authenticated(
                api.request(
                    "/auth/login",
                    api.device()
                        .put("identifier", identifier.trim())
                        .put("password", password)
                )
            )
        }
    }


    // Polls the registration status until the account is confirmed, the token
    // expires (HTTP 410) or the attempts run out.
    private fun watchRegistration(token: String) {
        // The token stays in the vault while polling and is cleared only on success or HTTP 410,
        // so cancellation or running out of attempts leaves it stored.
        api.vault.put("registration_token", token)
        // Cancelling the previous job keeps a single poll running, so a second registration
        // replaces the first.
        registrationPoll?.cancel()
        registrationPoll = accountScope.launch {
            // With 5 s waits, 17280 rounds span 86,400 s (one day); with 15 s waits they span
            // three days.
            repeat(17280) {
                // The wait comes before each request, so the first check happens 5 or 15 seconds
                // after launch, and visibility is read again every round.
                delay(if (app.visible) 5_000 else 15_000)
                // Errors other than 410 and cancellation are ignored, so the loop keeps trying.
                try {
                    val response = api.request(
                        "/auth/registration-status",
                        api.device().put("registration_token", token),
                    )
                    if (response.has("user")) {
                        api.vault.put("registration_token", null)
                        authenticated(response)
                        return@launch
                    }
                } catch (error: ApiException) {
                    if (error.status == 410) {
                        api.vault.put("registration_token", null)
                        return@launch
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancel() stops the loop instead of being swallowed by the
                    // catch-all below.
                    throw error
                } catch (_: Exception) {
                }
            }
        }
    }

    fun register(name: String, email: String, username: String, password: String, confirm: String, phone: String = "") {
        // Drops repeated calls while a request is in flight.
        if (state.value.loading) return
        mutable.value = state.value.copy(loading = true, error = "")
        task {
            val response = api.request(
                "/auth/register",
                api.device().put("name", name)
                    .put("email", email.trim())
                    .put("username", username.trim())
                    .put("password", password)
                    .put("password_confirm", confirm)
                    .put("phone", normalizeRegistrationPhone(phone)),
            )
            mutable.value = state.value.copy(loading = false, info = response.optString("message"))
            val token = response.optString("registration_token")
            // A blank or missing token starts no poll.
            if (token.isNotBlank()) watchRegistration(token)
        }
    }

    fun verify(code: String) {
        mutable.value = state.value.copy(loading = true)
        task {
            // When pin is false, the stored verification id goes with the code; when true, the
            // code is sent as the PIN.
            if (!state.value.pin) {
                val response = api.request(
                    "/auth/device/verify",
                    api.device().put("verification_id", state.value.verification).put("code", code),
                )
                authenticated(response)
            } else {
                val response = api.request("/auth/pin/verify", api.device().put("pin", code))
                authenticated(response)
            }
        }
    }

    fun resetPassword(email: String) {
        task {
            // Sends only the email, without the device fields, and leaves loading unchanged.
            val response = api.request("/auth/password-request", json("email" to email))
            mutable.value = state.value.copy(info = response.optString("message"))
        }
    }


    private suspend fun authenticated(payload: JSONObject) {
        if (payload.optString("status") == "device_verification_required") {
            val verificationId = payload.getString("verification_id")
            mutable.value = state.value.copy(loading = false, verification = verificationId)
            return
        }
        if (payload.optBoolean("pin_required")) {
            mutable.value = state.value.copy(loading = false, pin = true)
            return
        }
        // Falls back to /auth/me when the login payload has no user object, and throws if neither
        // gives one.
        val user = payload.optJSONObject("user") ?: api.request("/auth/me").optJSONObject("user") ?: throw IllegalStateException("Не удалось получить профиль")
        app.voicePlayback.account(user.optString("id"))
        removedMessages.account(user.optString("id"))
        api.vault.put("logged_in_user", user.optString("id"))
        mutable.value = state.value.copy(
            me = user, loading = false,
            error = "", verification = "", pin = false
        )
        app.incidents.flush()
        // The signal connects only while the app is visible; otherwise foreground connects it
        // later.
        app.registerPush(); if (app.visible) app.signal.connect(); refresh(); startPolling()
    }

    fun foreground(visible: Boolean) {
        app.visible = visible
        if (visible && state.value.me != null && !state.value.pin) { app.registerPush(); app.signal.connect(); startPolling(); refresh() }
        if (!visible) {
            stopTyping(); poll?.cancel()
            // In the background the signal connection stays open while a one-to-one or group call
            // is active.
            if (!(app.calls.state.value.active || app.groupCalls.state.value.active)) app.signal.disconnect()
            backgroundPresence()
        }
    }

    private fun backgroundPresence() {
        app.scope.launch {
            // Checked inside the coroutine because the app may become visible again, or be logged
            // out, before it runs.
            if (app.visible || api.vault.get("logged_in_user") == null) return@launch
            runCatching { api.request("/presence", json("client_visible" to false)) }
        }
    }

    /**
     * Refreshes every 4000 ms. It returns early while a poll is active, so repeated calls never
     * stack loops.
     */
    private fun startPolling() { if (poll?.isActive == true) return; poll = accountScope.launch { while (isActive) { delay(4000); if (app.visible && state.value.me != null) refresh() } } }

    fun refresh() {
        // While a server restart is expected, refreshing is paused until its deadline passes.
        if (state.value.me == null || restartPaused && SystemClock.elapsedRealtime() < expectedRestartUntil) return
        if (refreshJob?.isActive == true) { refreshAgain = true; return }
        val coroutine = accountScope.launch {
            do { refreshAgain = false; try {
                refreshNow()
                app.incidents.flush()
                mutable.value = state.value.copy(syncProblem = "")
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the job ends instead of being reported as a status
                // error.
                throw error
            } catch (error: Exception) {
                app.incidents.capture(error)
                if (sessionRejected(error)) {
                    when (validateSignalSession { api.request("/auth/me") }) {
                        SignalSessionStatus.PIN_REQUIRED -> {
                            // The draft is saved before the calls end and the account is cleared.
                            // State is then replaced with a fresh AppState that has only pin set.
                            saveDraft()
                            app.calls.end(); app.groupCalls.leave(); app.signal.disconnect(); invalidateAccount()
                            mutable.value = AppState(pin = true)
                        }
                        SignalSessionStatus.REJECTED -> {
                            // Besides disconnecting, this clears cookies and the stored user id,
                            // so the next start shows login.
                            app.signal.disconnect(); invalidateAccount(); api.cookies.clear(); api.vault.put("logged_in_user", null)
                            mutable.value = AppState(error = "Сеанс завершён. Войдите снова.")
                        }
                        else -> mutable.value = state.value.copy(syncProblem = "Подключаемся…")
                    }
                } else if (!expectedRestartNetworkFailure(error, SystemClock.elapsedRealtime() < expectedRestartUntil)) {
                    // Failures that the pending restart explains, while its deadline has not
                    // passed, leave statusError unchanged.
                    mutable.value = state.value.copy(syncProblem = "Подключаемся…")
                }
            } } while (refreshAgain && app.visible && state.value.me != null)
        }
        refreshJob = coroutine
    }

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
        mutable.value = state.value.copy(favoriteCategories = nextCategories)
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
            Notifications.cancelRead(app, NotificationChatTarget(account, it.id, it.group), receivedBefore = now)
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
            mutable.value = state.value.copy(chat = null, messages = emptyList(), attachments = emptyList(), draft = "", reply = null, editing = null)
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
            mutable.value = state.value.copy(messages = messagesWithPins(state.value.messages, freshPins), pinned = freshPins)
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
        mutable.value = state.value.copy(messages = messagesWithPins(removedMessages.filter(base + pageItems), freshPins), hasMore = if (base.isEmpty()) page.optBoolean("has_more") else state.value.hasMore, error = "", pinned = freshPins)
    }

    /**
     * Drafts are separate for each account and chat; with no signed-in user the id part is the
     * text "null".
     */
    private fun draftKey(chat: Chat): String = "draft:${state.value.me?.optString("id")}:${chat.key}"

    fun draft(text: String) {
        // The typing notice is sent on every change, including while editing.
        notifyTyping(text)
        mutable.value = state.value.copy(draft = text)
        // В режиме правки черновик не сохраняется.
        if (state.value.editing == null) { val chat = state.value.chat ?: return; api.vault.put(draftKey(chat), text) }
    }


    /** Opens a chat and loads its first page. */
    fun open(chat: Chat) {
        // saveDraft must run before the state copy, because it reads the chat and draft that are
        // still current; afterwards it would store the new chat's draft under the new key and lose
        // the old one.
        stopTyping()
        api.vault.put("visible_chat_key", chat.key)
        saveDraft()
        openJob?.cancel()
        val version = ++chatVersion
        mutable.value = state.value.copy(
            chat = chat,
            messages = emptyList(),
            sending = false,
            draft = api.vault.get(draftKey(chat)).orEmpty(),
            attachments = attachmentDrafts.get(attachmentKey(chat)).orEmpty(),
            editing = null,
            reply = null,
            hasMore = false,
            chatLoading = true,
            chatLoadError = "",
            olderLoading = false,
            olderError = "",
            pinned = emptyList(),
            historyFocus = false,
        )
        openJob = accountScope.launch {
            val openedAt = System.currentTimeMillis()
            val revision = pinnedRevision
            try {
                val page = readPage(chat, chat.pageBody())
                // A newer open or back has replaced this chat, so the page is dropped.
                if (version != chatVersion) return@launch
                // Removed messages are filtered out before the page's pins are merged in.
                val messages = messagesWithPins(removedMessages.filter(page.objects("messages")), pagePins(page, revision))
                mutable.value = state.value.copy(
                    messages = messages,
                    pinned = pagePins(page, revision),
                    hasMore = page.optBoolean("has_more"),
                    chatLoading = false,
                    chatLoadError = ""
                )
                // Uses the time taken before the load, and runs only when the account object is
                // known.
                state.value.me?.optString("id")?.let { accountId ->
                    Notifications.cancelRead(app, NotificationChatTarget(accountId, chat.id, chat.group), receivedBefore = openedAt)
                }
            } catch (error: Throwable) {
                // Cancellation from a replaced openJob is not treated as a failure.
                if (error !is CancellationException && version == chatVersion) {
                    mutable.value = state.value.copy(chatLoading = false, chatLoadError = userFacingError(error))
                }
            }
        }
    }

    /** Reloads the first page of the visible chat; the draft is left untouched. */
    fun retryVisibleChat() {
        val chat = state.value.chat ?: return
        // Ignores repeated taps while a load is already running.
        if (state.value.chatLoading) return
        // The version is not raised, so this retry still answers to the same chat until open or
        // back is called.
        val version = chatVersion
        val revision = pinnedRevision
        mutable.value = state.value.copy(chatLoading = true, chatLoadError = "")
        openJob?.cancel()
        openJob = accountScope.launch {
            try {
                val page = readPage(chat, chat.pageBody())
                if (version != chatVersion) return@launch
                val messages = messagesWithPins(removedMessages.filter(page.objects("messages")), pagePins(page, revision))
                mutable.value = state.value.copy(
                    messages = messages,
                    pinned = pagePins(page, revision),
                    hasMore = page.optBoolean("has_more"),
                    chatLoading = false,
                    chatLoadError = ""
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates instead of being shown as an error.
                throw error
            } catch (error: Exception) {
                if (version == chatVersion) mutable.value = state.value.copy(chatLoading = false, chatLoadError = userFacingError(error))
            }
        }
    }

    /** Leaves the open chat after saving its draft. */
    fun back() {
        stopTyping()
        api.vault.put("visible_chat_key", null)
        saveDraft()
        // Makes any load still in flight, including older, discard its result.
        chatVersion += 1
        openJob?.cancel()
        mutable.value = state.value.copy(
            chat = null,
            messages = emptyList(),
            attachments = emptyList(),
            draft = "",
            editing = null,
            reply = null
        )
    }

    /** Stores the visible chat's draft unless a message is being edited. */
    internal fun saveDraft() {
        // While editing is set nothing is stored, so the vault keeps whatever draft it already
        // held.
        if (state.value.editing == null) state.value.chat?.let { api.vault.put(draftKey(it), state.value.draft) }
    }

    /** Prepends one older page of the visible chat. */
    fun older() {
        val chat = state.value.chat ?: return
        if (state.value.olderLoading || !state.value.hasMore) return
        val version = chatVersion
        // The first shown message's id is the paging cursor; with no messages there is nothing to
        // page from.
        val before = state.value.messages.firstOrNull() ?: return
        mutable.value = state.value.copy(olderLoading = true, olderError = "")
        task {
            try {
                val page = readPage(chat, chat.pageBody().put("before_id", before.getString("id")).put("mark_as_read", false))
                if (version != chatVersion) return@task
                val older = removedMessages.filter(page.objects("messages"))
                // Only a page that adds messages not shown yet keeps the viewport and allows further paging.
                val hadUnseen = older.any { candidate -> state.value.messages.none { it.optString("id") == candidate.optString("id") } }
                // With c and d shown and a page of a, b and c, the result is a, b, c, d;
                // distinctBy keeps the first copy, so the older page's version wins.
                val messages = (older + state.value.messages).distinctBy { it.getString("id") }
                val pinnedMessages = messagesWithPins(messages, state.value.pinned)
                if (hadUnseen) preserveHistoryViewport?.invoke(pinnedMessages)
                // A page with no unseen messages sets hasMore to false, which stops endless paging
                // over the same messages.
                mutable.value = state.value.copy(
                    messages = pinnedMessages,
                    hasMore = page.optBoolean("has_more") && hadUnseen
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                app.incidents.capture(error)
                if (version == chatVersion) mutable.value = state.value.copy(olderError = userFacingError(error))
            } finally {
                // Clears the flag only for the same chat version.
                if (version == chatVersion) mutable.value = state.value.copy(olderLoading = false)
            }
        }
    }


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
            mutable.value = current.copy(
                messages = mergedMessages,
                pinned = pagePins(response, mutationRevision),
                hasMore = response.optBoolean("has_more"),
                jumpMessageId = id,
                // With newer messages left out, the user is reading history: the refresh keeps
                // this slice until latestMessages opens the chat again.
                historyFocus = response.optBoolean("has_newer"),
            )
        }
    }

    /** Dismisses the shown error; the root's error dialog closes with it. */
    fun clearError() { mutable.value = state.value.copy(error = "") }

    fun clearInfo() { mutable.value = state.value.copy(info = "") }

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
        val selected = messages.sortedWith(EliModelForwardMessagesComparator())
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
        val selected = messages.distinctBy { it.optString("id") }.sortedWith(EliModelForwardMessagesComparator())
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
            draft = if (state.value.editing != null && chat != null) api.vault.get(draftKey(chat)).orEmpty() else state.value.draft,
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


    /**
     * With preserveDraft the text is sent as a new message and the draft and reply are left in
     * place. attachmentIds is used only to decide whether the draft is cleared after a preserved
     * send.
     */
    fun send(files: List<JSONObject> = emptyList(), extra: JSONObject? = null, textOverride: String? = null, preserveDraft: Boolean = false, attachmentIds: Set<String> = emptySet()) {
        val snapshot = state.value
        val inputChat = snapshot.chat ?: return
        val inputMe = snapshot.me ?: return
        // A non-null percent means an upload is still running, and sending now would leave its
        // files behind.
        if (snapshot.uploadPercent != null) return
        // Nothing goes out when the text is blank and there are no files and no extra payload, so
        // an empty tap does nothing.
        if (snapshot.sending || ((textOverride ?: snapshot.draft).isBlank() && files.isEmpty() && extra == null)) return
        val textToSend = textOverride ?: snapshot.draft
        val editedMessage = if (preserveDraft) null else snapshot.editing
        val expectedVersion = chatVersion
        val sendKey = "${inputChat.key}:${snapshot.favoriteCategory}:$textToSend:${files.joinToString { it.optString("url") }}:${extra?.toString().orEmpty()}:${if (preserveDraft) "" else snapshot.reply?.optString("id").orEmpty()}"
        stopTyping()
        // The flag is set before the async task starts, so a second tap returns at the check above
        // instead of posting twice.
        mutable.value = state.value.copy(sending = true)
        task {
            try {
                sendBlock(editedMessage, textToSend, inputChat, snapshot, files, extra, expectedVersion, inputMe, sendKey, attachmentIds, preserveDraft)
            } catch (error: Exception) {
                mutable.value = state.value.copy(sending = false)
                throw error
            }
        }
    }

    fun cancelUpload() {
        uploadJob?.cancel()
    }

    fun upload(uri: Uri) = upload(listOf(uri))

    /**
     * Picked files are queued as pending attachments of the open chat; submitAttachments uploads
     * and sends them, with a shared caption merged into the draft.
     */
    fun upload(uris: List<Uri>, sharedCaption: String? = null) {
        val currentChat = state.value.chat ?: return
        val uploadedBy = state.value.me ?: return
        val userId = uploadedBy.optString("id")
        // Editing blocks uploads because the message after them would be sent new rather than
        // replacing the edited one.
        if (state.value.sending || state.value.uploadPercent != null || state.value.editing != null) return
        val generation = lifetime.generation
        task { uploadAttachments(this, uris, generation, attachmentKey(currentChat), currentChat, sharedCaption, userId) }
    }

    fun removeAttachment(id: String) {
        val currentChat = state.value.chat ?: return
        if (state.value.sending || state.value.uploadPercent != null) return
        // Matching drafts are released before being dropped from the list.
        state.value.attachments.filter { it.id == id }.forEach { releasePendingAttachment(app, it) }
        val remaining = state.value.attachments.filterNot { it.id == id }
        // The store is updated along with the visible state, so the change is kept when the user
        // leaves and returns to the chat.
        attachmentDrafts.set(attachmentKey(currentChat), remaining)
        mutable.value = state.value.copy(attachments = remaining)
    }

    fun submitAttachments() {
        val startedSnapshot = state.value
        val expectedChat = startedSnapshot.chat ?: return
        val expectedVersion = chatVersion
        val queueKey = attachmentKey(expectedChat)
        // Attachments cannot go with an edit, because send would route them to updateMessage.
        if (startedSnapshot.editing != null) {
            mutable.value = state.value.copy(error = "Завершите редактирование перед отправкой вложений")
            return
        }
        // With no attachments this is a plain text send.
        if (startedSnapshot.attachments.isEmpty()) { send(); return }
        if (startedSnapshot.sending || uploadJob?.isActive == true) return
        // Setting the percent to 0 before the launch makes send and removeAttachment refuse to run
        // while the queue uploads.
        mutable.value = state.value.copy(error = "", uploadPercent = 0)
        val workflowGeneration = lifetime.generation
        // The job is stored so cancelUpload can stop it and the isActive check above refuses a
        // second run.
        uploadJob = accountScope.launch {
            try {
                val resolver = app.contentResolver
                val uploads = ArrayList<JSONObject>()
                startedSnapshot.attachments.forEachIndexed { index, attachment ->
                    ensureActive()
                    // Attachments uploaded in an earlier, failed run are reused, so a retry
                    // uploads only the rest.
                    attachment.uploaded?.let { uploads += it; return@forEachIndexed }
                    mutable.value = state.value.copy(uploadName = attachment.name)
                    // The upload body checks this job for cancellation, so cancelUpload interrupts
                    // a file in the middle of its transfer.
                    val uploadJob = coroutineContext[Job]!!
                    val request = ProgressFileBody(
                        mime = attachment.mime,
                        length = attachment.size,
                        input = { resolver.openInputStream(Uri.parse(attachment.uri)) ?: error("Файл недоступен") },
                        check = { uploadJob.ensureActive() }
                    ) { sent, total ->
                        // Overall progress across all attachments, capped below 100 until the send completes
                        val percent = (((index + if (total > 0) sent.toDouble() / total else 0.0) / startedSnapshot.attachments.size) * 100).toInt().coerceIn(0, 99)
                        // Example: the second of four files (index 1), half sent, gives (1 + 0.5)
                        // / 4 × 100 = 37.
                        if (lifetime.current(workflowGeneration)) mutable.update { it.copy(uploadPercent = percent) }
                    }
                    val uploaded = api.upload(request, attachment.name)
                    // The store is read again after each upload so the result is written into the
                    // queue's latest list, not the snapshot taken at start.
                    val drafts = attachmentDrafts.get(queueKey) ?: emptyList()
                    val updated = drafts.map { if (it.id == attachment.id) it.copy(uploaded = uploaded) else it }
                    attachmentDrafts.set(queueKey, updated)
                    // The visible list is refreshed only if the same chat is still open. Otherwise
                    // the result stays in the store only.
                    if (expectedVersion == chatVersion) mutable.value = mutable.value.copy(attachments = attachmentDrafts.get(queueKey).orEmpty())
                    uploads += uploaded
                    ensureActive()
                }
                mutable.value = mutable.value.copy(uploadPercent = null, uploadName = "")
                // If the chat changed, the uploads are not sent into the wrong chat. The user is
                // told to send from the original chat.
                if (expectedVersion == chatVersion && state.value.chat?.key == expectedChat.key) {
                    // The draft captured at the start is sent, together with the attachment ids,
                    // so send clears the draft afterwards.
                    send(uploads, textOverride = startedSnapshot.draft, attachmentIds = startedSnapshot.attachments.map { it.id }.toSet())
                } else {
                    mutable.value = mutable.value.copy(
                        info = "Вложения сохранены в исходном диалоге. Нажмите отправить в нём."
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(
                    error = userFacingError(error)
                )
            } finally {
                // Only the current generation's progress is cleared, so a finished old run cannot
                // hide a newer one's progress.
                if (lifetime.current(workflowGeneration)) {
                    mutable.value = mutable.value.copy(uploadPercent = null, uploadName = "")
                }
            }
        }
    }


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

    /** Reacts to a loaded message with an emoji; the server answers with the updated message. */
    fun react(messageId: String, emoji: String) {
        state.value.messages.firstOrNull { it.optString("id") == messageId }?.let { messageAction(it, "react", json("emoji" to emoji)) }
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


    suspend fun acceptContactQr(token: String): String {
        val owner = state.value.me?.optString("id") ?: error("Войдите в аккаунт")
        val contact = api.request("/contacts/qr/accept", json("token" to token)).getJSONObject("user")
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
            val response = api.request("/contacts/${chat.id}/rename", json("name" to name))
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

    /** Deletes a group, or removes a direct chat's contact, and leaves the chat if it is open. */
    fun deleteChat(chat: Chat) = operation(if (chat.group) "/groups/${chat.id}" else "/contacts/${chat.id}", method = "DELETE", leave = state.value.chat?.key == chat.key)

    fun clearChat(chat: Chat) {
        task { api.request("/chat/clear", json((if (chat.group) "group_id" else "peer_id") to chat.id)); if (state.value.chat?.key == chat.key) mutable.value = state.value.copy(messages = emptyList()); refresh() }
    }

    fun createGroup(name: String, members: List<String>) {
        task {
            val response = api.request("/groups", json("name" to name, "member_ids" to JSONArray(members)))
            refresh(); val group = response.getJSONObject("group"); open(Chat(group.getString("id"), group.getString("name"), true, data = group))
        }
    }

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
            try {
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
                refresh()
            } finally {
                mutable.value = state.value.copy(sending = false)
            }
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
            mutable.value = state.value.copy(info = "Контакт отправлен")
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

    /**
     * Stops the job a service peer (bot) runs for one of the user's own messages, from the cancel
     * mark on that message, in the message-action form POST /messages/{id}/{action}.
     */
    fun cancelBot(messageId: Int) = operation("/messages/$messageId/cancel")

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
            data.optString("message").takeIf { it.isNotBlank() }?.let { mutable.value = state.value.copy(info = it) }
            refresh()
        }
    }

    /**
     * The name falls back to the default when the query returns null or no row, and the MIME type
     * falls back to JPEG.
     */
    suspend fun mediaUpload(uri: Uri, path: String = "/upload", headers: Map<String, String> = emptyMap()): JSONObject {
        val resolver = app.contentResolver
        var name = "image.jpg"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) name = cursor.getString(0)
        }
        val mime = resolver.getType(uri) ?: "image/jpeg"
        // This throws if the calling context has no Job. The body checks that Job while streaming,
        // so cancelling the caller aborts the upload, and the progress callback discards its
        // values.
        val job = coroutineContext[Job]!!
        val body = ProgressFileBody(mime, -1L, { resolver.openInputStream(uri) ?: throw IOException("Файл недоступен") },
            { job.ensureActive() }, { _, _ -> })
        return api.binary(path, body, name, headers)
    }

    /**
     * Each page holds at most 100 messages and never marks them read. With `before` null,
     * `before_id` is omitted and the server chooses the starting point.
     */
    suspend fun historyPage(chat: Chat, before: String? = null): JSONObject =
        api.request("/messages/page", chat.pageBody().put("limit", 100).put("mark_as_read", false)
            .put("include_pinned", false).apply {
                if (before != null) put("before_id", before)
            })

    /**
     * The draft is saved first, while state still holds it. Cookies are kept except one, and every
     * other state field resets.
     */
    fun lockNow() {
        saveDraft()
        app.voicePlayback.clear()
        app.calls.end()
        app.groupCalls.leave()
        app.signal.disconnect()
        invalidateAccount()
        api.cookies.remove("ham_pin_unlock")
        api.vault.put("visible_chat_key", null)
        mutable.value = AppState(pin = true)
    }

    fun deleteAccount() {
        // Returns silently when no user is signed in.
        val ownerId = state.value.me?.optString("id") ?: return
        app.voicePlayback.clear()
        task {
            // If this request throws, the steps below don't run, and local data stays.
            api.request("/account", json("confirm" to true), "DELETE")
            // Read before the owner's drafts are cleared so their pending attachments can still be
            // released.
            val drafts = attachmentDrafts.forOwner(ownerId)
            invalidateAccount()
            cancelUpload()
            drafts.forEach { releasePendingAttachment(app, it) }
            // A failure here doesn't stop the teardown.
            runCatching { attachmentDrafts.clearOwner(ownerId) }
            app.calls.end()
            app.groupCalls.leave()
            app.signal.disconnect()
            api.cookies.clear()
            api.vault.put("logged_in_user", null)
            app.pushReady.value = false
            mutable.value = AppState()
        }
    }

    fun logout() {
        saveDraft()
        // Taken before the cookies are cleared so the server session can still be revoked
        // afterwards.
        val snapshot = api.cookies.header(api.url("/"))
        invalidateAccount()
        app.voicePlayback.clear()
        app.calls.end()
        app.groupCalls.leave()
        cancelUpload()
        app.signal.disconnect()
        api.cookies.clear()
        api.vault.put("logged_in_user", null)
        api.vault.put("visible_chat_key", null)
        app.pushReady.value = false
        mutable.value = AppState()
        // Runs on the application scope, so revocation can outlive this ViewModel and doesn't
        // delay the reset.
        app.scope.launch { api.revokeSnapshot(snapshot) }
    }

    /** Puts the server's copy of a message in place of the loaded one with the same id. */
    internal fun replaceMessage(message: JSONObject) {
        val id = message.optString("id")
        mutable.value = state.value.copy(messages = state.value.messages.map { if (it.optString("id") == id) message else it })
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
    // (poll/vote, poll/close, …) is a POST to /messages/{id}/{action}.
    val path = when (action) {
        "react" -> "/messages/${message.getString("id")}/reactions"
        "delete" -> "/messages/${message.getString("id")}"
        else -> "/messages/${message.getString("id")}/$action"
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

/** Marks each loaded message as pinned exactly when it is among the given pins. */
internal fun messagesWithPins(messages: List<JSONObject>, pins: List<JSONObject>): List<JSONObject> {
    val ids = pins.map { it.optString("id") }.toSet()
    return messages.map { message ->
        val pinned = message.optString("id") in ids
        if (message.optBoolean("pinned") == pinned) message else JSONObject(message.toString()).put("pinned", pinned)
    }
}

/** The time of a chat's latest activity, as the heartbeat reports it, for ordering the chat list. */
internal fun storedChatUpdatedAt(app: EliApplication, account: String, chat: Chat): Double =
    chat.data.optDouble("last_activity").takeUnless { it.isNaN() } ?: 0.0
