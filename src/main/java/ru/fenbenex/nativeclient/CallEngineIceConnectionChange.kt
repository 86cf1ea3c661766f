/*
 * Maps ICE connection changes for the current call onto engine state. CONNECTED or COMPLETED marks
 * the media as up, stops the recovery and timeout jobs, and shows the call as active. FAILED or
 * DISCONNECTED starts recovery. Other states are ignored.
 */
package ru.fenbenex.nativeclient

import org.webrtc.PeerConnection

internal fun CallEngine.handleIceConnectionChange(callId: String, iceState: PeerConnection.IceConnectionState) {
  if (state.value.id != callId) return@handleIceConnectionChange
  when (iceState) {
    PeerConnection.IceConnectionState.CONNECTED,
    PeerConnection.IceConnectionState.COMPLETED,
    -> {
      mediaConnected = true
      recovery?.cancel()
      recovery = null
      timeout?.cancel()
      mutable.value =
        state.value.copy(
          status = "active",
          statusText = "Соединено",
        )
    }
    PeerConnection.IceConnectionState.FAILED,
    PeerConnection.IceConnectionState.DISCONNECTED,
    -> recover(callId)
    else -> Unit
  }
}
