@file:JvmName("OutgoingCallToneKt")

package ru.fenbenex.nativeclient

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Plays the tone every interval until the coroutine is cancelled, then always stops it.
suspend fun ringbackCadence(
    play: () -> Unit,
    stop: () -> Unit,
    interval: Long = 4_000,
) {
    try {
        // Cancellation is also seen by delay, so the loop ends within one interval.
        while (currentCoroutineContext().isActive) {
            play()
            delay(interval)
        }
    } finally {
        // Runs on cancellation too, so a tone cut mid-play never keeps sounding.
        stop()
    }
}
