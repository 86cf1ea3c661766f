package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Headset
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.IconButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun ConfirmButton(label: String, question: String, onConfirm: () -> Unit) {
    // Kept with remember, not rememberSaveable, so an open prompt closes on a configuration
    // change.
    var show by remember { mutableStateOf(false) }
    TextButton(onClick = { show = true }) { Text(label) }
    // Every way out hides the dialog; only the confirm button then calls onConfirm.
    if (show) AlertDialog(
        onDismissRequest = { show = false },
        text = { Text(question) },
        confirmButton = { TextButton(onClick = { show = false; onConfirm() }) { Text(strings.yes) } },
        dismissButton = { TextButton(onClick = { show = false }) { Text(strings.no) } },
    )
}

@Composable
internal fun CallDialog(
    call: CallState,
    engine: CallEngine,
    model: EliModel,
    onAccept: () -> Unit,
    onClose: () -> Unit,
    onMinimize: () -> Unit,
) {
    // Back press or another dismiss request minimizes the call instead of ending it. Taps outside
    // are ignored, and the dialog spans the full window, drawing under the system bars.
    Dialog(
        onDismissRequest = onMinimize,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The call screen is always dark, whatever the app theme.
        EliTheme(darkTheme = true) {
            CallDialogContent(call, engine, model, onAccept, onClose, onMinimize)
        }
    }
}

@Composable
private fun CallControl(icon: ImageVector, label: String, active: Boolean, color: Color? = null, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An explicit color overrides the active/inactive palette
        val bg = color ?: if (active) eliBlue else eliPanel
        // onPrimary content is used only on the eliBlue active background; any explicit color gets
        // white content.
        val fg = if (active && color == null) MaterialTheme.colorScheme.onPrimary else Color.White
        FilledIconButton(onClick = onClick, modifier = Modifier.size(62.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = bg, contentColor = fg)) {
            Icon(icon, label, modifier = Modifier.size(27.dp))
        }
        Text(label, color = eliMuted, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The call screen: the remote video (or the peer's avatar) with the own camera in a corner, the
 * name and status, and the controls of the phase: accept and decline while the call rings in, the
 * engine's mute, speaker, audio route, camera and hang-up buttons otherwise.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun CallDialogContent(call: CallState, engine: CallEngine, model: EliModel, onAccept: () -> Unit, onClose: () -> Unit, onMinimize: () -> Unit) {
    var audioRoutes by remember { mutableStateOf(false) }
    // The tracks are read again whenever the engine bumps mediaRevision for a new remote track.
    val remote = remember(call.mediaRevision, call.phase) { engine.remoteVideo }
    val local = remember(call.mediaRevision, call.phase) { engine.localVideo }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (call.video && remote != null) VideoSurface(remote, engine.egl, false, Modifier.fillMaxSize())
        if (call.video && call.camera && local != null) VideoSurface(local, engine.egl, true, Modifier.safeDrawingPadding().padding(16.dp).size(112.dp, 160.dp).align(Alignment.TopEnd))
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onClick = onMinimize, modifier = Modifier.align(Alignment.Start)) { Icon(Icons.Rounded.KeyboardArrowDown, "Свернуть", tint = Color.White) }
            if (!(call.video && remote != null)) {
                val person = model.state.value.chats.firstOrNull { !it.group && it.id == call.peer }?.data ?: json("id" to call.peer, "name" to call.name)
                EliAvatar(call.name, person, model, 112)
            }
            Text(call.name, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 16.dp))
            Text(call.status.ifBlank { if (call.video) "Видеозвонок" else "Звонок" }, color = eliMuted, textAlign = TextAlign.Center)
            Box(Modifier.weight(1f))
            if (call.phase == "incoming") FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallControl(Icons.Rounded.CallEnd, "Отклонить", false, Color(0xFFC83D54), onClose)
                CallControl(if (call.video) Icons.Rounded.Videocam else Icons.Rounded.Call, "Принять", false, Color(0xFF168457), onAccept)
            } else FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                CallControl(if (call.muted) Icons.Rounded.MicOff else Icons.Rounded.Mic, if (call.muted) "Включить микрофон" else "Выключить микрофон", call.muted, onClick = engine::mute)
                CallControl(Icons.Rounded.VolumeUp, "Динамик", call.speaker, onClick = engine::speaker)
                CallControl(Icons.Rounded.Headset, "Звук", false) { audioRoutes = true }
                if (call.video) {
                    CallControl(if (call.camera) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff, if (call.camera) "Выключить камеру" else "Включить камеру", !call.camera, onClick = engine::camera)
                    CallControl(Icons.Rounded.Cameraswitch, "Сменить камеру", false, onClick = engine::switchCamera)
                }
                CallControl(Icons.Rounded.CallEnd, "Завершить", false, Color(0xFFC83D54), onClose)
            }
        }
    }
    if (audioRoutes) CallAudioPicker(engine.routing) { audioRoutes = false }
}

/**
 * Draws a WebRTC video track: the renderer is made in the engine's EGL context, the track feeds it
 * while both are in composition, and VideoSurfaceDisposable detaches it when either changes.
 */
@Composable
internal fun VideoSurface(track: VideoTrack, egl: EglBase, mirror: Boolean, modifier: Modifier) {
    val renderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                init(egl.eglBaseContext, null)
                setMirror(mirror)
                setEnableHardwareScaler(true)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                renderer.value = this
            }
        },
        modifier = modifier,
        onRelease = { it.release() },
    )
    DisposableEffect(track, renderer.value) {
        val target = renderer.value
        target?.let(track::addSink)
        VideoSurfaceDisposable(track, target, this)
    }
}
