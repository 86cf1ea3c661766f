/*
 * Binds the shared zoom limits, the current zoom and the camera into a lambda, so a caller passes
 * only the target zoom value to changeZoom.
 */
package ru.fenbenex.nativeclient

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun zoomChangeCallback(
  minZoom: MutableFloatState,
  maxZoom: MutableFloatState,
  zoom: MutableFloatState,
  camera: MutableState<Camera?>,
): (Float) -> Unit {
    return { value ->
      changeZoom(minZoom, maxZoom, zoom, camera, value)
    }
}
