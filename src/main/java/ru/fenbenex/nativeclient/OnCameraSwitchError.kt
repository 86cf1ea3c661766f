/*
 * Sets a status message when a camera switch fails, but only for the current capturer of an active
 * call.
 */
package ru.fenbenex.nativeclient

import org.webrtc.CameraVideoCapturer

internal fun GroupCallEngine.onCameraSwitchError(camera: CameraVideoCapturer) {
        if (state.value.active && capturer === camera) mutable.value = state.value.copy(status = "Не удалось сменить камеру")
    }
