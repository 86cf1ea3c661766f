package ru.fenbenex.nativeclient

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Only create results matter here; set callbacks are ignored and never resume the continuation.
 */
class CallEngineSdpObserver(private val c: CancellableContinuation<SessionDescription>) : SdpObserver {
  override fun onCreateSuccess(s: SessionDescription) {
    // The isActive check skips resuming a continuation that was already cancelled or resumed.
    if (c.isActive) c.resume(s)
  }
  override fun onSetSuccess() {}
  override fun onCreateFailure(message: String) {
    if (c.isActive) c.resumeWithException(IllegalStateException(message))
  }
  override fun onSetFailure(message: String) {}
}
