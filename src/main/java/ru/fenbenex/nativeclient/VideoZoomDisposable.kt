/*
 * Effect cleanup that removes a zoom-state observer from the camera. When camera is null, dispose
 * does nothing.
 */
package ru.fenbenex.nativeclient

import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

internal class VideoZoomDisposable(
  private val camera: Camera?,
  private val observer: Observer<ZoomState>,
) : DisposableEffectResult {
  override fun dispose() {
    camera?.cameraInfo?.zoomState?.removeObserver(observer)
  }
}
