/*
 * The video-note recorder MainActivity opens (videoComposer): the front camera's picture in a
 * circle, zoom by pinch or slider, the record/stop button and a close button. The camera and the
 * microphone are bound through CameraX; a finished clip goes to onResult, closing to onDone.
 */
package ru.fenbenex.nativeclient

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

/**
 * The clip is written to cacheDir/downloads/Видеосообщение_<time>.mp4, the name isVideoMessage
 * knows, and handed to onResult once CameraX finalizes it without error. Leaving the screen while
 * recording stops it, and the disposal (VideoRecorderDisposable) drops a clip nobody accepted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("MissingPermission") // recordVideoNote asks for the microphone and camera first
@Composable
fun VideoMessageRecorder(onDone: () -> Unit, onResult: (File) -> Unit) {
    // Held for the listener, the recording callback and the surface, which all use the main
    // executor.
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Shared between the async callbacks and the disposal: disposed stops late callbacks from
    // touching a closed dialog, accepted keeps a handed-over clip from being deleted.
    val lifetime = remember { VideoRecordingLifetime() }
    // Remembered so the same preview and capture instances are bound once and unbound on disposal.
    val preview = remember { Preview.Builder().build() }
    val capture = remember { VideoCapture.withOutput(Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.SD)).build()) }
    // Non-null while a recording runs; toggle uses it to choose between start and stop.
    val recording = remember { mutableStateOf<Recording?>(null) }
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // The file being written, handed to the disposal so an unaccepted clip can be dropped.
    val pending = remember { mutableStateOf<File?>(null) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    // True between stop() and the Finalize event; it disables the record button so no new
    // recording starts in between.
    val finishing = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    // The three zoom values stay 1 until the camera's ZoomState arrives, so the slider stays
    // hidden until then.
    val zoom = remember { mutableFloatStateOf(1f) }
    val minZoom = remember { mutableFloatStateOf(1f) }
    val maxZoom = remember { mutableFloatStateOf(1f) }
    // The Finalize callback outlives recompositions, so it reads the newest onResult through this
    // state.
    val result = rememberUpdatedState(onResult)
    // Keyed on the lifecycle owner: a new owner rebinds the camera and re-registers the observer.
    DisposableEffect(owner) {
        // Going to the background ends the recording; the clip is then kept only if accepted.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) recording.value?.stop() }
        owner.lifecycle.addObserver(observer)
        // getInstance can throw as well as fail later, so both paths show the same message.
        runCatching {
            val future = ProcessCameraProvider.getInstance(context)
            // The future may complete after the dialog has closed; the disposed check keeps it
            // from binding then.
            future.addListener({
                if (lifetime.disposed) return@addListener
                runCatching {
                    val bound = future.get()
                    provider.value = bound
                    // A bound camera enables the record button and starts the zoom observer below.
                    camera.value = bound.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
                }.onFailure { problem.value = "Камера недоступна" }
            }, ContextCompat.getMainExecutor(context))
        }.onFailure { problem.value = "Камера недоступна" }
        // Gets everything it releases: the observer, both use cases, a running recording, the
        // provider and the pending file.
        VideoRecorderDisposable(lifetime, owner, observer, preview, capture, recording, provider, pending)
    }
    // Zoom is observed only once a camera is bound, and again whenever another camera instance is
    // bound.
    camera.value?.let { bound ->
        DisposableEffect(bound) {
            // All three values come from the camera, so pinch, slider and camera limits stay in
            // step.
            val observer = Observer<ZoomState> { state -> minZoom.floatValue = state.minZoomRatio; maxZoom.floatValue = state.maxZoomRatio; zoom.floatValue = state.zoomRatio }
            bound.cameraInfo.zoomState.observe(owner, observer)
            VideoZoomDisposable(bound, observer)
        }
    }
    // One button both starts and stops a recording.
    val toggle = {
        val active = recording.value
        if (active != null) {
            // Set before stop() so the button is disabled until Finalize arrives.
            finishing.value = true
            active.stop()
        } else {
            // The millisecond time keeps names apart; mkdirs creates the downloads folder if it is
            // missing.
            val file = File(File(context.cacheDir, "downloads").apply { mkdirs() }, "Видеосообщение_${System.currentTimeMillis()}.mp4")
            // Set before the recording starts, so disposal during recording can still find the
            // file.
            pending.value = file
            // Events arrive on the main executor; only Finalize is handled, the rest are ignored.
            recording.value = capture.output.prepareRecording(context, FileOutputOptions.Builder(file).build()).withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    if (event !is VideoRecordEvent.Finalize) return@start
                    // Cleared first, so the next press starts a new recording.
                    recording.value = null
                    finishing.value = false
                    // A clip cut off by the duration limit is still written, so it counts as a
                    // success; accepted is set before onResult so the disposal keeps the file.
                    if (!lifetime.disposed && (!event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED)) {
                        lifetime.accepted = true
                        result.value(file)
                    } else {
                        // Failed or abandoned clips are deleted; the message shows only if the
                        // dialog is still open.
                        file.delete()
                        if (!lifetime.disposed) problem.value = "Не удалось записать видео"
                    }
                }
        }
    }
    // Full-screen dialog; dismissing it only calls onDone, and cleanup is left to the disposal.
    Dialog(onDone, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color(0xF2000000)), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Pinch gestures on the circle go through zoomPointerInputHandler, which reads and
                // writes the same zoom states as the slider.
                Box(
                    Modifier.size(280.dp).clip(CircleShape).background(Color.DarkGray)
                        .pointerInput(Unit, zoomPointerInputHandler(zoom, minZoom, maxZoom, camera)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Each surface request from the preview is answered by this TextureView
                    // through provide.
                    AndroidView({ view -> TextureView(view).also { texture -> preview.setSurfaceProvider { request -> texture.provide(request) } } }, Modifier.fillMaxSize())
                    // Camera errors are shown inside the preview circle.
                    if (problem.value.isNotBlank()) Text(problem.value, color = Color.White)
                }
                // Hidden when the range is empty, which also avoids dividing by zero below; e.g.
                // min 1, max 5 and zoom 3 place the thumb at (3-1)/4 = 0.5.
                if (camera.value != null && maxZoom.floatValue > minZoom.floatValue) {
                    // Built once; it reads the states at call time, so later range changes still
                    // apply.
                    val onZoom = remember { zoomChangeCallback(minZoom, maxZoom, zoom, camera) }
                    // The slider runs 0..1 across the camera's zoom range, the fraction its track draws.
                    val slider = remember { SliderState() }.apply { value = (zoom.floatValue - minZoom.floatValue) / (maxZoom.floatValue - minZoom.floatValue) }
                    // Maps the fraction back to a ratio; e.g. 0.25 on a 1..5 range gives 1 + 0.25
                    // × 4 = 2.
                    Slider(slider, { fraction -> onZoom(minZoom.floatValue + fraction * (maxZoom.floatValue - minZoom.floatValue)) }, Modifier.width(240.dp), thumb = { SliderThumb(it) }, track = { SliderTrackCanvas(it) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Closing during recording is handled by the disposal, which stops the
                    // recording.
                    IconButton(onDone) { Icon(Icons.Rounded.Close, "Отменить", tint = Color.White) }
                    // Needs a bound camera and no stop in progress.
                    FilledIconButton(toggle, Modifier.size(64.dp), enabled = camera.value != null && !finishing.value) { RecordingToggleIcon(finishing, recording) }
                }
            }
        }
    }
}

/** Sets the camera's zoom ratio within its range, and keeps the shown value in step. */
internal fun changeZoom(minZoom: MutableFloatState, maxZoom: MutableFloatState, zoom: MutableFloatState, camera: MutableState<Camera?>, value: Float) {
    // The upper bound is maxOf(min, max), so a reported max below min cannot make coerceIn throw;
    // e.g. min 1, max 8 and value 10 give 8.
    zoom.floatValue = value.coerceIn(minZoom.floatValue, maxOf(minZoom.floatValue, maxZoom.floatValue))
    // With no camera bound only the shown value changes.
    camera.value?.cameraControl?.setZoomRatio(zoom.floatValue)
}

/** Gives the preview this view's surface, once it has one, at the size the camera asks for. */
private fun TextureView.provide(request: SurfaceRequest) {
    // Until the view has its SurfaceTexture, a listener is installed and the request is answered
    // later.
    val texture = surfaceTexture ?: run {
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Runs provide again once the texture exists, taking the branch below.
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = provide(request)
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        return
    }
    // The buffer is sized to the resolution CameraX asks for, so the preview is not scaled twice.
    texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
    val surface = Surface(texture)
    // The Surface is released once the camera reports it no longer uses it.
    request.provideSurface(surface, ContextCompat.getMainExecutor(context)) { surface.release() }
}
