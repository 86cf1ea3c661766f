/*
 * Resumes a suspended coroutine from SDP creation callbacks, either with the description or with
 * an IllegalStateException. The isActive checks skip a cancelled or already resumed continuation.
 * Set callbacks do nothing.
 */
package ru.fenbenex.nativeclient

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CallEngineSdpObserver(private val continuation: CancellableContinuation<SessionDescription>) : SdpObserver {
  override fun onCreateSuccess(s: SessionDescription) {
    if (continuation.isActive) continuation.resume(s)
  }
  override fun onSetSuccess() {}
  override fun onCreateFailure(message: String) {
    if (continuation.isActive) continuation.resumeWithException(IllegalStateException(message))
  }
  override fun onSetFailure(message: String) {}
}
