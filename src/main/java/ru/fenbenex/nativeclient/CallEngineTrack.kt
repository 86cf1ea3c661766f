/*
 * Casts the track to a video track, stores it as the remote video, and increments mediaRevision to
 * signal the change.
 */
package ru.fenbenex.nativeclient

import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

internal fun CallEngine.applyTrack(track: MediaStreamTrack) {
  remoteVideo = track as VideoTrack
  mutable.value = state.value.copy(mediaRevision = state.value.mediaRevision + 1)
}
