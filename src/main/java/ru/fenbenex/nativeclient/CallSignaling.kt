/*
 * Pure helpers that decide whether incoming call signals are shown or kept, without touching state
 * themselves.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * The incoming id must not be blank. It is shown when no call is active, or when it repeats the
 * current call still ringing. For example, current "a", phase "incoming", incoming "a" gives true,
 * but phase "talking" gives false.
 */
fun mayPresentIncoming(currentId: String, phase: String, incomingId: String) =
    incomingId.isNotBlank() &&
        (phase.isBlank() || (currentId == incomingId && phase == "incoming"))

/**
 * Suspends until the flow holds true and throws a timeout cancellation after timeoutMs, which
 * defaults to 15 seconds.
 */
suspend fun awaitCallSignal(connected: StateFlow<Boolean>, timeoutMs: Long = 15_000L) {
    withTimeout(timeoutMs) { connected.first { it } }
}

fun keepIncomingWindow(active: Boolean, visible: Boolean, verifiedPendingAlert: Boolean) =
    (active && visible) || verifiedPendingAlert
