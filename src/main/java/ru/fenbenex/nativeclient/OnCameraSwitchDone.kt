/*
 * Records which way the camera faces after a switch, ignoring results from an ended call or a
 * replaced capturer.
 */
package ru.fenbenex.nativeclient

import org.webrtc.CameraVideoCapturer

internal fun GroupCallEngine.onCameraSwitchDone(camera: CameraVideoCapturer, front: Boolean) {
        if (!state.value.active || capturer !== camera) return
        mutable.value = state.value.copy(frontCamera = front)
    }
