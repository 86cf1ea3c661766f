/*
 * Runs the account flows of registration, device or PIN verification and password reset. Each
 * sends a request through EliApi and publishes the outcome as a copy of AppState in the state flow
 * that views read. Registration can return a token, which is stored in the vault and polled on a
 * background scope until the server reports a user or the token has expired.
 */
package ru.fenbenex.nativeclient

import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EliModel(val app: EliApplication) : AndroidViewModel(app) {
    val api = EliApi(app)
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable
    private var registrationPoll: Job? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the IO dispatcher
     * carries the network calls.
     */
    private val accountScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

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
            mutable.value = state.value.copy(loading = false, message = response.optString("message"))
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
            mutable.value = state.value.copy(message = response.optString("message"))
        }
    }

}
