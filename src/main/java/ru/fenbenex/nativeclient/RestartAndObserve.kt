/*
 * Restarts the target server while the model is marked as expecting a restart, and streams
 * progress text into notice.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

suspend fun EliModel.restartAndObserve(target: String, notice: MutableState<String>) {
    // Uptime before the restart, or -1 if it could not be read
    val before = runCatching { fetchAppUptimeSeconds() }.getOrDefault(-1L)
    beginExpectedRestart()
    try {
        // The message observeRestart finally returns replaces any progress text.
        notice.value = observeRestart(
            target = target,
            previousUptime = before,
            send = { requestServerRestart(target) },
            probe = { fetchAppUptimeSeconds() },
            onProgress = { notice.value = it },
        )
    } finally {
        // This runs even on failure or cancellation, so the expected-restart mark is always
        // cleared.
        endExpectedRestart()
    }
}
