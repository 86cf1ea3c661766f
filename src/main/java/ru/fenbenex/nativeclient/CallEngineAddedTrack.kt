/*
 * Casts the added track to a video track, stores it as the remote video, and bumps mediaRevision
 * so state observers see the change.
 */
package ru.fenbenex.nativeclient

import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

internal fun CallEngine.applyAddedTrack(track: MediaStreamTrack) {
  remoteVideo = track as VideoTrack
  mutable.value = state.value.copy(mediaRevision = state.value.mediaRevision + 1)
}
