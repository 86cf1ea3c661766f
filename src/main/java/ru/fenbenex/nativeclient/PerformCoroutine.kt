/*
 * Runs a suspend action while a busy flag is set and old messages are cleared, turning any failure
 * into a captured incident plus a user-facing error.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun performAction(
    block: suspend () -> Unit,
    model: EliModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
) {
    val busyGuard = busy
    try {
        busyGuard.value = true
        error.value = ""
        notice.value = ""
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        model.app.incidents.capture(failure)
        error.value = userFacingError(failure)
    } finally {
        busyGuard.value = false
    }
}
