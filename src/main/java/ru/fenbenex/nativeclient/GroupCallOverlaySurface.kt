/*
 * Draws the full-screen group call screen: a header with the call name and member count, a row of
 * text actions, the call status, a grid of member tiles, and a rounded bar of call controls.
 * Everything shown is read from the GroupCallState snapshot passed in. Every media or role change
 * goes through GroupCallEngine, so the screen only changes when the caller recomposes with a new
 * state. Screen-level flags live in the MutableState parameters the caller owns, and this
 * composable only writes to them (minimized, showInvite, volumeUser, showAudioRoutes) or reads
 * them (largeControls).
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * FlowRow is an experimental layout API, so the opt-in covers both the action row and the control
 * bar built with it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GroupCallOverlay(
    call: GroupCallState,
    minimized: MutableState<Boolean>,
    model: EliModel,
    showInvite: MutableState<Boolean>,
    engine: GroupCallEngine,
    largeControls: MutableState<Boolean>,
    contactNames: ContactNameDirectory,
    volumeUser: MutableState<String?>,
    showAudioRoutes: MutableState<Boolean>,
) {
    // The dark background fills the whole window, and safeDrawingPadding below keeps the content
    // clear of system bars and cutouts.
    Surface(Modifier.fillMaxSize(), color = Color(0xFF08121E)) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Minimizing only flips the caller's flag; the call itself keeps running.
                IconButton(onClick = { minimized.value = true }, modifier = Modifier.size(40.dp)) { Text("⌄") }
                Column(Modifier.weight(1f)) {
                    Text(call.name, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("Участники: ${call.members.size}/6", color = Color(0xFFA9BFD3), style = MaterialTheme.typography.bodySmall)
                }
                // Компактная кнопка звуков интеркома.
                val intercom by model.app.intercom.state.collectAsState()
                // The intercom sound setting is collected from its own state flow rather than from
                // the call, so tapping sends the inverse of the last collected value.
                IconButton(onClick = { model.app.intercom.sounds(!intercom.sounds) }) {
                    Text(if (intercom.sounds) "📣" else "🔇")
                }
            }
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                TextButton(onClick = { showInvite.value = true }) { Text("Пригласить") }
                // The large-controls flag is not flipped here directly; the inverse of the current
                // value goes to the engine, and the tiles below read largeControls.value.
                TextButton(onClick = { engine.configure(largeControls = !largeControls.value) }) { Text("Управление") }
                // All three flags are sent together. Passing micMuted as micEnabled flips the mic:
                // muted true becomes enabled true. Video and speaker are passed at their current
                // values, so they stay as they are.
                TextButton(
                    onClick = {
                        engine.configure(
                            micEnabled = call.local.micMuted,
                            videoEnabled = call.local.videoSending,
                            speakerEnabled = call.local.speakerEnabled,
                        )
                    },
                ) {
                    Text(if (call.local.micMuted) "Включить микрофон" else "Выключить микрофон")
                }
                // This mirrors the mic action: !micMuted keeps the mic unchanged while
                // !videoSending flips the camera, and the speaker is passed through.
                TextButton(
                    onClick = {
                        engine.configure(
                            micEnabled = !call.local.micMuted,
                            videoEnabled = !call.local.videoSending,
                            speakerEnabled = call.local.speakerEnabled,
                        )
                    },
                ) {
                    Text(if (call.local.videoSending) "Выключить камеру" else "Включить камеру")
                }
            }
            // The polite live region makes screen readers announce status changes without
            // interrupting current speech.
            Text(
                call.status,
                color = Color(0xFFA9BFD3),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // The constraints measured here, the space left after the header, actions and status,
            // drive every tile size calculation below.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Counting at least one member keeps the row count at one or more when the member
                // list is empty.
                val count = remember(call.members.size) { call.members.size.coerceAtLeast(1) }
                // Wide layouts from 640dp use three tile columns, and narrower ones use two.
                val columns = if (maxWidth >= 640.dp) 3 else 2
                // Tile width is the width left after the 10dp gaps between columns, shared
                // equally. At 400dp with two columns that is (400 - 10) / 2 = 195dp.
                val tileWidth = (maxWidth - (columns - 1) * 10.dp) / columns
                val endpointTileHeight = 190.dp
                // The reserved header height steps down with the available size: 180dp, then
                // 140dp, then 104dp.
                val header = when {
                    maxWidth >= 640.dp && maxHeight >= 240.dp -> 180.dp
                    maxWidth >= 360.dp && maxHeight >= 180.dp -> 140.dp
                    else -> 104.dp
                }
                val visibleRows = when {
                    maxWidth >= 640.dp && maxHeight >= 260.dp -> 3
                    else -> 2
                }
                // Controls take 92dp, but never more than a fifth of the height on short screens.
                val controls = 92.dp.coerceAtMost(maxHeight * 0.2f)
                val spacing = 10.dp
                // This is the height left for tile rows after the header, the controls and the two
                // 10dp gaps. At 400x700dp: 700 - 140 - 92 - 20 = 448dp.
                val availableForRows = maxHeight - header - controls - spacing * 2
                // Ceiling division gives the rows the members need: 5 members in 2 columns gives
                // (5 + 1) / 2 = 3.
                val rowsWithoutScrolling =
                    ((count + columns - 1) / columns).coerceAtLeast(1)
                // Rows are the smallest of the size cap, the rows needed and the rows that fit,
                // with at least one. The fitting count adds one spacing to both sides because n
                // rows have n - 1 gaps. For 448dp: (448 + 10) / (190 + 10) = 2.29, which truncates
                // to 2, so rows = min(2, 3, 2) = 2.
                val rows = minOf(
                    visibleRows,
                    rowsWithoutScrolling,
                    ((availableForRows + spacing) / (endpointTileHeight + spacing)).toInt().coerceAtLeast(1),
                )
                // The minimum grid height is rows tiles plus the gaps between them: 2 rows
                // give 190 * 2 + 10 = 390dp.
                val mediaHeight = endpointTileHeight * rows + spacing * (rows - 1)
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(spacing),
                ) {
                    // The weighted box takes the height left in this column, and the vertical
                    // scroll lets the grid move when it is taller than that space.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The grid is at least mediaHeight tall, and maxLines allows every line
                        // the members need, so the extra lines are reached by scrolling.
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = mediaHeight),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            maxLines = rowsWithoutScrolling,
                        ) {
                            call.members.forEach { member ->
                        Box(Modifier.width(tileWidth).height(endpointTileHeight).semantics {
                            // The spoken label joins the display name with Russian flags for
                            // moderator, raised hand, muted mic and camera on, then always ends
                            // with the connection state title.
                            contentDescription = buildString {
                                append(contactNames.displayName(member.peerName))
                                // The moderator is optional, so the null check must come before
                                // the user id comparison.
                                if (call.moderator != null && call.moderator.userId == member.userId) append(", модератор")
                                if (member.raisedHand) append(", поднял руку")
                                if (member.muted) append(", выключил микрофон")
                                if (member.videoAvailable) append(", камера включена")
                                append(", ")
                                append(member.connectionState.title)
                            }
                            role = Role.Button
                        }) {
                            // The remote video view is remembered under the member's user id, so
                            // it is created again when the id at this position changes. Compact
                            // tiles are used whenever more than one row is shown.
                            GroupCallTile(member, remember(member.userId) { RemoteVideoSurfaceView(model.app, member.userId) }, compact = rows > 1, largeControls = largeControls.value) {
                                // Only an owner or a moderator can open volume control for a
                                // member; for other roles the tile tap does nothing.
                                if (call.local.role == GroupRole.OWNER || call.local.role == GroupRole.MODERATOR) {
                                    volumeUser.value = member.userId
                                }
                            }
                            // The appoint button is shown only to the owner, and only on tiles of
                            // members who are not already the moderator.
                            if (call.local.role == GroupRole.OWNER && call.moderator?.userId != member.userId) {
                                TextButton(
                                    onClick = { engine.appointModerator(member.userId) },
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .semantics { role = Role.Button },
                                ) { Text("Назначить модератором") }
                            }
                        }
                            }
                        }
                    }
                }
            }
            // The control bar may wrap onto a second line on narrow screens; maxLines limits it to
            // two.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(26.dp),
                color = Color(0xFF142B3C),
            ) {
                FlowRow(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxLines = 2,
                ) {
                    // The speaker toggle sends only the inverted speaker flag; its spoken label
                    // describes the action a tap will take.
                    IconButton(
                        onClick = { engine.configure(speakerEnabled = !call.local.speakerEnabled) },
                        modifier = Modifier.semantics {
                            contentDescription =
                                if (call.local.speakerEnabled) "Переключить звук на телефон" else "Включить динамик группы"
                            role = Role.Switch
                        },
                    ) { Text(if (call.local.speakerEnabled) "🔊" else "📞") }
                    // Push-to-talk is exposed as a toggle with on/off state taken from call.local,
                    // so screen readers can announce whether it is active.
                    IconButton(
                        onClick = { engine.configure(pushToTalkEnabled = !call.local.pushToTalkEnabled) },
                        modifier = Modifier.semantics {
                            contentDescription = "Режим удержания микрофона"
                            toggleableState = ToggleableState(call.local.pushToTalkEnabled)
                        },
                    ) { Text("🫸") }
                    // This uses the same flag rule as the mic text action above, so both controls
                    // always send identical values.
                    IconButton(
                        onClick = {
                            engine.configure(micEnabled = call.local.micMuted, videoEnabled = call.local.videoSending, speakerEnabled = call.local.speakerEnabled)
                        },
                        modifier = Modifier.semantics {
                            contentDescription = if (call.local.micMuted) "Включить микрофон" else "Выключить микрофон"
                            role = Role.Button
                        },
                    ) { Text(if (call.local.micMuted) "🎙️" else "🔇") }
                    // This matches the camera text action: the mic stays as is and video flips.
                    IconButton(
                        onClick = {
                            engine.configure(micEnabled = !call.local.micMuted, videoEnabled = !call.local.videoSending, speakerEnabled = call.local.speakerEnabled)
                        },
                        modifier = Modifier.semantics {
                            contentDescription = if (call.local.videoSending) "Выключить камеру" else "Включить камеру"
                            role = Role.Button
                        },
                    ) { Text(if (call.local.videoSending) "📹" else "📷") }
                    // These two buttons set the camera facing outright instead of toggling it, so
                    // a repeated tap sends the same value.
                    IconButton(
                        onClick = { engine.configure(cameraFacing = CameraFacing.ENVIRONMENT) },
                        modifier = Modifier.semantics {
                            contentDescription = "Основная камера"
                            role = Role.Button
                        },
                    ) { Text("📷") }
                    IconButton(
                        onClick = { engine.configure(cameraFacing = CameraFacing.USER) },
                        modifier = Modifier.semantics {
                            contentDescription = "Фронтальная камера"
                            role = Role.Button
                        },
                    ) { Text("🤳") }
                    // The torch sends the inverse of the current torch flag.
                    IconButton(
                        onClick = { engine.configure(cameraTorchEnabled = !call.local.cameraTorchEnabled) },
                        modifier = Modifier.semantics {
                            contentDescription = "Включить фонарик"
                            role = Role.Switch
                        },
                    ) { Text("🔦") }
                    // The engine is asked to open its route picker before the caller's route sheet
                    // flag is raised.
                    Button(onClick = {
                        engine.openAudioRoutePicker()
                        showAudioRoutes.value = true
                    }, Modifier.semantics { role = Role.Button }) { Text("Звук") }
                    // Passing the role and leaving go straight to the engine with no confirmation
                    // step here.
                    IconButton(onClick = { engine.passRole() }, Modifier.semantics { role = Role.Button }) { Text("👑") }
                    IconButton(onClick = { engine.leave() }, Modifier.semantics { role = Role.Button }) { Text("✕") }
                }
            }
        }
    }
}
