/*
 * Holds the signed-in account's screen state as a StateFlow and drives it from server responses.
 * Login results go through authenticated, which either stops at device verification or PIN entry,
 * or stores the user and then starts push, the signal connection, a refresh and polling.
 * foreground turns these on or off as the app's visibility changes. Refreshes run on accountScope
 * with at most one job at a time, and a request that arrives mid-refresh makes the running job
 * loop again. A rejected session during a refresh resets state to a PIN or login screen.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class EliModel(application: Application) : AndroidViewModel(application) {
    /**
     * Deadline in SystemClock.elapsedRealtime() time. refresh compares against it both to skip
     * work and to treat network failures as expected. It is volatile because coroutines read it.
     */
    @Volatile internal var expectedRestartUntil = 0L
    private var poll: Job? = null
    /**
     * Set when refresh is called while a job is running, so the running loop does one more pass
     * instead of starting a second job.
     */
    private var refreshAgain = false
    private var refreshJob: Job? = null
    @Volatile private var restartPaused = false
    val app: EliApplication = getApplication()
    val api: EliApi = app.api
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable
    private val removedMessages = RemovedMessages(application)

    private suspend fun authenticated(payload: JSONObject) {
        if (payload.optString("status") == "device_verification_required") {
            val verificationId = payload.getString("verification_id")
            mutable.value = state.value.copy(loading = false, verifying = false, verificationId = verificationId)
            return
        }
        if (payload.optBoolean("pin_required")) {
            mutable.value = state.value.copy(loading = false, verifying = false, pin = true)
            return
        }
        // Falls back to /auth/me when the login payload has no user object, and throws if neither
        // gives one.
        val user = payload.optJSONObject("user") ?: api.request("/auth/me").optJSONObject("user") ?: throw IllegalStateException("Не удалось получить профиль")
        app.voicePlayback.account(user.optString("id"))
        removedMessages.account(user.optString("id"))
        api.vault.put("logged_in_user", user.optString("id"))
        mutable.value = state.value.copy(
            me = user, loading = false, draftKey = "", verifying = false,
            authError = "", verificationId = "", pin = false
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
                mutable.value = state.value.copy(statusError = "")
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the job ends instead of being reported as a status
                // error.
                throw error
            } catch (error: Exception) {
                app.incidents.capture(error)
                if (error.sessionRejected()) {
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
                            mutable.value = AppState(authError = "Сеанс завершён. Войдите снова.")
                        }
                        else -> mutable.value = state.value.copy(statusError = "Подключаемся…")
                    }
                } else if (!error.expectedRestartNetworkFailure(SystemClock.elapsedRealtime() < expectedRestartUntil)) {
                    // Failures that the pending restart explains, while its deadline has not
                    // passed, leave statusError unchanged.
                    mutable.value = state.value.copy(statusError = "Подключаемся…")
                }
            } } while (refreshAgain && app.visible && state.value.me != null)
        }
        refreshJob = coroutine
    }
}
