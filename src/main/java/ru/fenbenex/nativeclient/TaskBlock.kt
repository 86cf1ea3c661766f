/*
 * Runs a block so that any non-cancellation failure is recorded and clears loading and sending
 * instead of propagating.
 */
package ru.fenbenex.nativeclient

import android.os.SystemClock

import java.util.concurrent.CancellationException

private suspend fun EliModel.runTask(block: suspend () -> Unit, background: Boolean) {
    try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is never reported as an error.
        throw error
    } catch (error: Exception) {
        app.incidents.capture(error)
        // Background tasks and expected restart network failures keep the current error.
        mutable.value = state.value.copy(
            loading = false,
            error = if (!background && !expectedRestartNetworkFailure(error, SystemClock.elapsedRealtime() < expectedRestartUntil)) userFacingError(error) else state.value.error,
            sending = false
        )
    }
}
