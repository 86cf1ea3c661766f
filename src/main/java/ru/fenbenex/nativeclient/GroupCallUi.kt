/*
 * Renders the group-call interface from a GroupCallState snapshot and sends every user action to a
 * GroupCallEngine. GroupCallOverlay shows one main surface, checked in this order: an invite
 * dialog, a closing status dialog for an inactive call, a compact popup when minimized, or a full
 * dialog. Dialogs for member volume, audio routing and participants are layered on top.
 * GroupCallAction draws the labelled round buttons of the full view. GroupVideo attaches a WebRTC
 * VideoTrack to a SurfaceViewRenderer built on the engine's shared EGL context. Local flags live
 * in remember slots, while call data is read again from call and engine on every recomposition.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.StopScreenShare
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Draws the overlay for one call. Each return below ends the composition early, so only one of the
 * invite, status, minimized or full views is ever shown, and anything composed before a return is
 * shown alongside it.
 */
@Composable
fun GroupCallOverlay(
    call: GroupCallState,
    engine: GroupCallEngine,
    model: EliModel,
    onAccept: () -> Unit
) {
    val contacts = LocalContactNames.current
    // Keyed on call.id, so when a call with a new id arrives the overlay starts expanded and the
    // participants dialog starts closed, whatever state the previous call left behind.
    var minimized by remember(call.id) { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    val invite = remember(call.id) { mutableStateOf(false) }
    var showInvite by invite
    // Holds the id of the member whose volume dialog is open; null means no volume dialog is
    // shown.
    var volumeUser by remember { mutableStateOf<String?>(null) }
    var audioDevices by remember { mutableStateOf(false) }

    // This dialog and the audio picker are composed before the invite and active checks, so no
    // early return below can hide them once they are open.
    volumeUser?.let { uid ->
        AlertDialog(
            onDismissRequest = { volumeUser = null },
            confirmButton = { TextButton({ volumeUser = null }) { Text("Готово") } },
            title = { Text("Громкость участника") },
            text = {
                Column {
                    // Members are read with optString, so a member without an id never matches.
                    // When no member matches, contacts.name gets an empty fallback name.
                    val member = call.members.firstOrNull { it.optString("id") == uid }
                    Text(contacts.name(uid, member?.optString("name") ?: ""))
                    // The slider is controlled. Its value comes only from call.volumes and
                    // defaults to 1f, and drags are only forwarded to the engine. The thumb
                    // therefore moves only after the engine updates call.volumes and the overlay
                    // recomposes.
                    Slider(
                        value = call.volumes[uid] ?: 1f,
                        onValueChange = { engine.participantVolume(uid, it) }
                    )
                    // Shows the same value as a percentage, truncated: 0.456 gives 45%, and a
                    // member with no entry gives 100%.
                    Text("${((call.volumes[uid] ?: 1f) * 100).toInt()}%")
                }
            }
        )
    }
    // The picker gets the engine's routing and a callback that closes it by clearing the flag.
    if (audioDevices) CallAudioPicker(engine.routing) { audioDevices = false }

    // An invite takes precedence over every other view. The return below skips the active,
    // minimized and full layouts until call.invite turns false.
    if (call.invite) {
        // Tapping outside and the decline button both call engine.dismiss. Accepting is left to
        // the caller's onAccept, so this composable never joins the call itself.
        AlertDialog(
            onDismissRequest = engine::dismiss,
            confirmButton = { Button(onAccept) { Text("Выбрать") } },
            dismissButton = { TextButton(engine::dismiss) { Text("Отклонить") } },
            title = { Text("Групповой звонок") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        EliAvatar(call.name, null, model, 52, true)
                        Column {
                            Text(call.name, style = MaterialTheme.typography.titleMedium)
                            Text(if (call.video) "Видеозвонок" else "Аудиозвонок", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (call.callerName.isNotBlank()) {
                        // contacts.name gets the caller id, with callerName as the fallback, and
                        // the line only appears when callerName is not blank.
                        Text("${contacts.name(call.callerId, call.callerName)} приглашает вас")
                    }
                    if (call.members.isNotEmpty()) {
                        // The count is shown against a fixed 6, so three members read as 3/6.
                        // Nothing here limits the list.
                        Text("Участники: ${call.members.size}/6", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        )
        return
    }
    // An inactive call shows a single closable dialog when it has a status text. With a blank
    // status it draws nothing at all, and both cases return.
    if (!call.active) {
        // Arguments are positional: engine.dismiss is the onDismissRequest and the TextButton is
        // the confirmButton.
        if (call.status.isNotBlank()) AlertDialog(engine::dismiss, { TextButton(engine::dismiss) { Text("Закрыть") } }, text = { Text(call.status) })
        return
    }
    // The minimized view is a Popup pinned to the top centre that keeps small previews and the
    // core controls. The participants dialog at the end is never reached from here.
    if (minimized) {
        Popup(alignment = Alignment.TopCenter) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF15364C)) {
                Row(
                    Modifier.widthIn(max = 360.dp).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 86 by 66 dp thumbnail splits vertically. The local preview takes a fixed
                    // 33 dp, and the remote grid fills the rest through weight(1f).
                    Column(
                        Modifier.size(86.dp, 66.dp).clip(RoundedCornerShape(16.dp)).background(Color.Black),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        engine.localVideo?.let {
                            GroupVideo(
                                it,
                                engine,
                                Modifier.fillMaxWidth().height(33.dp).clip(RoundedCornerShape(8.dp)),
                                true
                            )
                        }
                        // Adaptive(46.dp) in an 86 dp wide box with 4 dp spacing fits one column,
                        // because two would need 96 dp. reverseLayout keeps that column anchored
                        // to the bottom edge.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(46.dp),
                            reverseLayout = true,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            modifier = Modifier.fillMaxWidth().weight(1f)
                        ) {
                            items(engine.remoteVideos.values.toList()) { track ->
                                GroupVideo(
                                    track,
                                    engine,
                                    Modifier.fillMaxSize().heightIn(min = 33.dp).clip(RoundedCornerShape(8.dp)),
                                    false
                                )
                            }
                            // With no remote video, a single text cell takes the grid's place.
                            if (engine.remoteVideos.isEmpty()) {
                                item {
                                    Box(
                                        Modifier.fillMaxWidth().height(33.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Each member shows its name, or its id when it has no
                                        // name. An empty member list joins to an empty string,
                                        // which ifBlank turns into the waiting message.
                                        Text(
                                            call.members.map { it.optString("name", it.optString("id")) }
                                                .joinToString().ifBlank { "Ожидаем участников" },
                                            color = Color.White.copy(0.72f),
                                            maxLines = 2,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Групповой звонок", fontWeight = FontWeight.Bold, maxLines = 1)
                        Row {
                            // Icons reflect call.muted and call.camera, and clicks only call the
                            // engine. The icons therefore flip only after the engine publishes a
                            // new state.
                            IconButton(engine::mute) { Icon(if (call.muted) Icons.Rounded.MicOff else Icons.Rounded.Mic, "Микрофон") }
                            IconButton(engine::camera) { Icon(if (call.camera) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff, "Камера") }
                            IconButton(engine::leave) {
                                Icon(
                                    Icons.Rounded.CallEnd,
                                    "Завершить",
                                    tint = Color(0xFFFF6B7A)
                                )
                            }
                        }
                    }
                    // Expanding only clears the local flag. The next recomposition falls through
                    // to the full dialog.
                    IconButton(onClick = { minimized = false }) { Icon(Icons.Rounded.Fullscreen, "Развернуть") }
                }
            }
        }
        return
    }
    // Back press and the dialog's dismiss request minimize the call instead of leaving it. Taps
    // outside are ignored, so the call can only be left through the leave buttons.
    Dialog(
        onDismissRequest = { minimized = true },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF090D16),
            contentColor = Color.White,
            modifier = Modifier
                .padding(10.dp)
                .fillMaxWidth()
                .heightIn(min = 360.dp, max = 820.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Групповой звонок", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // One exact status string is replaced by the member count, and so is a
                        // blank status. With four members both show "4 участников". Any other
                        // status is shown as it is.
                        Text(
                            if (call.status == "сопоставляем медиа") "${call.members.size} участников"
                            else call.status.ifBlank { "${call.members.size} участников" },
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(0.72f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    IconButton({ minimized = true }) { Icon(Icons.Rounded.KeyboardArrowDown, "Свернуть") }
                }
                // The video area takes the weight of the column, so the header and the control row
                // always keep their space and the videos shrink instead.
                Column(
                    Modifier.fillMaxWidth().weight(1f).padding(vertical = 10.dp)
                        .clip(RoundedCornerShape(16.dp)).background(Color.Black),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    engine.localVideo?.let {
                        GroupVideo(
                            it,
                            engine,
                            Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(8.dp)),
                            true
                        )
                    }
                    // Adaptive(130.dp) picks as many columns as fit. A 300 dp wide area gives (300
                    // + 4) / (130 + 4), rounded down, which is 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(130.dp),
                        reverseLayout = false,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    ) {
                        // Each remote track gets its own GroupVideo, which adds its renderer as a
                        // sink and removes it when the cell leaves the grid. Tapping a cell opens
                        // that member's volume dialog.
                        items(engine.remoteVideos.entries.toList()) { (member, track) ->
                            GroupVideo(
                                track,
                                engine,
                                Modifier.fillMaxSize().heightIn(min = 110.dp).clip(RoundedCornerShape(8.dp)).clickable { volumeUser = member },
                                false
                            )
                        }
                        if (engine.remoteVideos.isEmpty()) {
                            item {
                                Box(
                                    Modifier.fillMaxWidth().height(110.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        call.members.map { it.optString("name", it.optString("id")) }
                                            .joinToString().ifBlank { "Ожидаем участников" },
                                        color = Color.White.copy(0.72f),
                                        maxLines = 2,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
                ) {
                    // selected is tied to call.muted, so the microphone button is highlighted
                    // while the microphone is off.
                    GroupCallAction(if (call.muted) Icons.Rounded.MicOff else Icons.Rounded.Mic, if (call.muted) "Включить" else "Выключить", "Микрофон", Modifier.weight(1f), selected = call.muted, onClick = engine::mute)
                    GroupCallAction(if (call.camera) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff, "Камера", "Транслировать", Modifier.weight(1f), selected = call.camera, onClick = engine::camera)
                    // Screen sharing takes two taps. The first only sets the local sharing flag.
                    // After that the button calls engine.toggleScreen and shows call.screenOn.
                    if (sharing) {
                        GroupCallAction(
                            if (call.screenOn) Icons.Rounded.StopScreenShare else Icons.Rounded.ScreenShare,
                            if (call.screenOn) "Остановить" else "Трансляция",
                            "Экран",
                            Modifier.weight(1f),
                            selected = call.screenOn,
                            onClick = engine::toggleScreen
                        )
                    } else {
                        GroupCallAction(Icons.Rounded.ScreenShare, "Демонстрация", "Показать экран", Modifier.weight(1f), onClick = { sharing = true })
                    }
                    // The label of this button is the live member count, and tapping it opens the
                    // participants dialog below.
                    GroupCallAction(Icons.Rounded.Groups, "${call.members.size}", "Участники", Modifier.weight(1f), onClick = { showInvite = true })
                    GroupCallAction(Icons.Rounded.Speaker, "Громкость", "Источник", Modifier.weight(1f), onClick = { audioDevices = true })
                    GroupCallAction(Icons.Rounded.CallEnd, "Выйти", "Из звонка", Modifier.weight(1f), destructive = true, onClick = engine::leave)
                }
            }
        }
    }
    // Only reached from the full view. model.state is collected only while the dialog is composed,
    // so state updates stop once it closes.
    if (showInvite) {
        val state = model.state.collectAsState()
        Dialog(onDismissRequest = { showInvite = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                // The picker closes this dialog by clearing the shared invite flag.
                GroupCallOverlayInviteContent(model, invite, call, engine, state)()
            }
        }
    }
}

/**
 * Draws one round, labelled control button. The tint is chosen in this order: disabled first, then
 * destructive, then selected, then plain white.
 */
@Composable
private fun GroupCallAction(
    icon: ImageVector,
    label: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
    selected: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit
) {
    BoxWithConstraints(modifier) {
        // The layout adapts to the width it is given. Below 100 dp the circle, icon and spacing
        // shrink and the subtitle is hidden, so a crowded row of six buttons still fits.
        val compact = maxWidth < 100.dp
        val color = when {
            disabled -> Color.White.copy(0.34f)
            destructive -> Color(0xFFFF6B7A)
            selected -> Color(0xFF0FA2B3)
            else -> Color.White
        }
        // clickable is enabled only when the button is not disabled, so a disabled button ignores
        // taps as well as being greyed.
        Column(
            Modifier.clickable(!disabled, onClick = onClick).padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp)
        ) {
            Box(
                Modifier.size(if (compact) 42.dp else 50.dp).clip(CircleShape).background(
                    if (selected) color.copy(0.18f) else {
                        if (destructive) color.copy(0.14f) else Color(0xFF162033)
                    }
                ),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, label, tint = color, modifier = Modifier.size(if (compact) 20.dp else 22.dp))
            }
            Text(label, color = color, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            if (!compact) {
                Text(
                    subtitle,
                    color = Color.White.copy(0.55f),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Shows one video track. The renderer is created once per composition slot, and the track is
 * attached to it as a sink.
 */
@Composable
private fun GroupVideo(track: VideoTrack, engine: GroupCallEngine, modifier: Modifier, mirror: Boolean) {
    // The renderer is kept in state so that the sink effect below, keyed on it, runs again once
    // the factory has created the view. On the first composition it is still null and nothing is
    // attached.
    var renderer by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        factory = { context -> SurfaceViewRenderer(context).also {
            // The renderer is initialised with the engine's shared EGL base context, with no event
            // listener, before it is handed to the track.
            it.init(engine.egl.eglBaseContext, null)
            it.setMirror(mirror)
            it.setEnableHardwareScaler(true)
            renderer = it
        } },
        modifier = modifier,
        update = { it.setMirror(mirror) }
    )
    // Keyed on both the track and the renderer. When the track changes, the old effect first
    // removes the sink from the old track, and then the new track is attached.
    DisposableEffect(track, renderer) {
        val view = renderer
        if (view != null) track.addSink(view)
        // The renderer is captured as view, so removal targets the same renderer that was added
        // even if the state changes later.
        onDispose { view?.let(track::removeSink) }
    }
    // Keyed on Unit, so the renderer is released only when this GroupVideo leaves composition, not
    // each time the track changes.
    DisposableEffect(Unit) {
        onDispose { renderer?.release(); renderer = null }
    }
}
