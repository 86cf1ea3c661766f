/*
 * Cleanup for the camera recording screen. It marks the shared lifetime as disposed and stops
 * observing the lifecycle. It then stops any active recording and unbinds the preview and capture
 * use cases from the provider. Last, it decides whether the pending output file survives.
 */
package ru.fenbenex.nativeclient

import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

internal class VideoRecorderDisposable(
  private val lifetime: VideoRecordingLifetime,
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val preview: Preview,
  private val capture: VideoCapture<Recorder>,
  private val recording: MutableState<Recording?>,
  private val provider: MutableState<ProcessCameraProvider?>,
  private val pending: MutableState<File?>,
) : DisposableEffectResult {
  override fun dispose() {
    lifetime.disposed = true
    owner.lifecycle.removeObserver(observer)
    recording.value?.stop()
    provider.value?.unbind(preview, capture)
    // A pending file is kept if it was accepted or a recording is still in progress
    if (lifetime.accepted || recording.value != null) return
    pending.value?.delete()
  }
}
