/*
 * A view model that keeps the account's AppState in a state flow and changes it from network work:
 * typing indicators over the signal connection, opening chats from notifications, session restore
 * and login. Writes go through mutable while readers observe state, and the lateinit fields must
 * be assigned before any method runs. Work runs in accountScope. A failure that rejects the
 * session resets state to a fresh AppState, clears cookies and the stored user, and resumes
 * watching any stored registration token.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class EliModel(application: Application) : AndroidViewModel(application) {
    lateinit var app: EliApplication
        private set
    lateinit var api: EliApi
        private set
    internal lateinit var mutable: MutableStateFlow<AppState>
    lateinit var state: StateFlow<AppState>
        private set

    @Volatile
    private var restartPaused = false

    /**
     * Deadline in elapsedRealtime milliseconds, sixty seconds after beginExpectedRestart; a call
     * at 100000 gives 160000. endExpectedRestart leaves it unchanged.
     */
    @Volatile
    internal var expectedRestartUntil = 0L

    private var restoreJob: Job? = null
    private var registrationPoll: Job? = null

    private var typingStop: Job? = null
    /**
     * A null typingTarget means no active typing indicator is currently announced.
     */
    private var typingTarget: String? = null
    private var typingGroup = false
    private var lastTypingAt = 0L
    private var notificationTarget: NotificationChatTarget? = null

    private lateinit var removedMessages: RemovedMessages
    private var pinnedRevision = 0L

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
                notice = "Уведомление относится к другому аккаунту"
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
                notice = "Диалог недоступен или вы больше не его участник"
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
     * Calls while a restore is running are ignored. Cancellation is rethrown so it is not reported
     * as a failure. Other errors keep restoring true and show a message, so the user stays on the
     * restore screen.
     */
    fun restoreSession() {
        if (restoreJob?.isActive == true) return
        mutable.value = state.value.copy(restoring = true, restoreError = "")
        restoreJob = accountScope.launch {
            try {
                authenticated(read("/auth/me"))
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
                        restoreError = userFacingError(error)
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
        mutable.value = mutable.value.copy(notice = "", error = "")
    }

    /**
     * A background task neither sets loading nor shows its error; a session rejection resets the
     * account in both modes.
     */
    private fun task(background: Boolean = false, block: suspend () -> Unit) {
        accountScope.launch {
            if (!background) mutable.value = mutable.value.copy(loading = true, error = "", notice = "")
            runCatching { block() }.onFailure { error ->
                app.incidents.capture(error, true)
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

}
