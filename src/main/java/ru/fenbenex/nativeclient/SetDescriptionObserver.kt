package ru.fenbenex.nativeclient

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes the waiting call once the description is set, or fails it with the error message. */
private class SetDescriptionObserver(
    private val continuation: kotlinx.coroutines.CancellableContinuation<Unit>,
) : SdpObserver {
    /**
     * The isActive check drops a late callback after the waiting call was cancelled or already
     * resumed, since resuming twice would throw.
     */
    override fun onSetSuccess() {
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onSetFailure(message: String) {
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(message))
    }

    /**
     * Create callbacks are ignored; this observer is only passed where a description is set.
     */
    override fun onCreateSuccess(s: SessionDescription) {}

    override fun onCreateFailure(message: String) {}
}
