/*
 * Runs a suspend block and records any failure as an incident. For foreground tasks, it also
 * publishes a user-facing error, unless the failure counts as an expected restart.
 */
package ru.fenbenex.nativeclient

import android.os.SystemClock
import java.util.concurrent.CancellationException

internal suspend fun EliModel.runTask1(
    block: suspend () -> Unit,
    background: Boolean = false,
) {
    try { block() }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        app.incidents.capture(e)
        val expectedRestart = !background && expectedRestartNetworkFailure(e, SystemClock.elapsedRealtime() < expectedRestartUntil)
        mutable.value = state.value.copy(error = if (background || expectedRestart) state.value.error else userFacingError(e))
    }
}
