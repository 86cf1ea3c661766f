/*
 * Asks the server to apply an already checked update and stores the accepted job identifier for
 * later status tracking. A 4xx rejection ends the expected restart and clears the preview. Any
 * other failure keeps the awaiting state, because the apply may have started. The finally block
 * clears the applying flag and may request a status refresh.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun applyServerUpdate(
    api: ServerUpdatesApi,
    checked: ServerUpdatePreview,
    model: EliModel,
    owner: String,
    expectedJobState: MutableState<String>,
    awaitingState: MutableState<Boolean>,
    previewState: MutableState<ServerUpdatePreview?>,
    onExpiredState: State<() -> Unit>,
    errorState: MutableState<String>,
    messageState: MutableState<String>,
    applyingState: MutableState<Boolean>,
    refreshState: MutableIntState,
) {
    try {
        if (!isStillOwner(model, owner)) throw CancellationException("account changed")
        val accepted = api.apply(checked)
        expectedJobState.value = accepted
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        // 4xx means the server refused the request, so no restart will follow. Timeouts or 5xx
        // leave it unknown.
        if (exception.isClientRejection()) {
            awaitingState.value = false
            model.endExpectedRestart()
            previewState.value = null
            if (!exception.isAuthenticationFailure(onExpiredState)) {
                errorState.value = exception.displayError()
            }
        } else {
            messageState.value =
                "Нет подтверждения запуска. Проверяем состояние сервера; повторную установку не отправляем."
        }
    } finally {
        applyingState.value = false
        // Bumping the counter asks for a status re-check, but only for the same account still
        // awaiting a restart.
        if (isStillOwner(model, owner) && awaitingState.value) {
            refreshState.intValue = refreshState.intValue + 1
        }
    }
}

/**
 * For example, status 409 gives true and status 503 gives false.
 */
private fun Exception.isClientRejection(): Boolean =
    this is ApiException && status in 400..499
