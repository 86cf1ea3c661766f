/*
 * Sends a local ICE candidate as a webrtc_ice signaling message, but only while callId is still
 * the current call. Send errors are swallowed.
 */
package ru.fenbenex.nativeclient

import org.webrtc.IceCandidate

internal suspend fun CallEngine.sendIceCandidate(callId: String, candidate: IceCandidate) {
  if (state.value.id != callId) return@sendIceCandidate
  runCatching {
    signal.send(
      json(
        "type" to "webrtc_ice",
        "call_id" to callId,
        "candidate" to json(
          "sdpMid" to candidate.sdpMid,
          "sdpMLineIndex" to candidate.sdpMLineIndex,
          "candidate" to candidate.sdp,
        ),
      ),
    )
  }
}
