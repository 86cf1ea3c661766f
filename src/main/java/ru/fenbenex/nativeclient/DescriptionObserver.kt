/*
 * Bridges WebRTC set-description callbacks into a suspended coroutine: set success resumes it, and
 * set failure throws an IllegalStateException carrying the error text.
 */
package ru.fenbenex.nativeclient

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private class DescriptionObserver(
    private val continuation: CancellableContinuation<Unit>,
) : SdpObserver {
    /**
     * Create callbacks never resume the continuation.
     */
    override fun onCreateSuccess(description: SessionDescription) = Unit
    override fun onSetSuccess() {
        // The isActive check prevents resuming after cancellation or a second callback.
        if (continuation.isActive) continuation.resume(Unit)
    }
    override fun onCreateFailure(error: String) = Unit
    override fun onSetFailure(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException(error))
        }
    }
}
