/*
 * Turns pinch gestures into zoom requests. Each transform event multiplies the current zoom by the
 * gesture's scale factor and passes the product to changeZoom.
 */
package ru.fenbenex.nativeclient

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun zoomPointerInputHandler(
  zoom: MutableFloatState,
  minZoom: MutableFloatState,
  maxZoom: MutableFloatState,
  camera: MutableState<Camera?>,
): PointerInputEventHandler {
    // For example, zoom 2.0 and a pinch factor of 1.1 request 2.2. Pan, centroid and rotation are
    // ignored.
    return PointerInputEventHandler { detectTransformGestures { _, _, zoomChange, _ ->
        changeZoom(minZoom, maxZoom, zoom, camera, zoom.floatValue * zoomChange)
    }}
}
