/*
 * Turns WebRTC's callback-based offer or answer creation into a suspending result, resuming the
 * continuation once with the description or the error.
 */
package ru.fenbenex.nativeclient

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class GroupCallSdpObserver(
    private val continuation: CancellableContinuation<SessionDescription>,
    private val engine: GroupCallEngine,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {
        // In intercom mode without video, intercomSdp rewrites the SDP text before the
        // continuation resumes; isActive stops a cancelled or already resumed continuation from
        // resuming.
        if (continuation.isActive) continuation.resume(if (engine.intercom && !engine.state.value.video) SessionDescription(sdp.type, intercomSdp(sdp.description)) else sdp)
    }
    override fun onCreateFailure(error: String) { if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error)) }
    override fun onSetSuccess() = Unit
    override fun onSetFailure(error: String) = Unit
}
