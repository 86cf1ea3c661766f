/*
 * Draws the participant grid for a group call and gives each member a tile. The tile shows either
 * a live WebRTC video renderer or an avatar with a name, plus a name strip, a mic badge, a colored
 * status chip and, for one selected remote member, a volume slider. The grid size comes from the
 * available width and height and the font scale, and tiles are split into rows of that column
 * count. Per-member facts (local or not, muted, speaking, recovering, connected, camera on) are
 * read from GroupCallState and the participant JSON, and each tile is worked out again on every
 * recomposition.
 */
package ru.fenbenex.nativeclient

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import kotlin.math.roundToInt

/**
 * Must be called inside a BoxWithConstraints, because it reads maxWidth and maxHeight from that
 * scope. selectedMemberId is shared state: a tile shows its volume slider only while this value
 * equals the tile's id.
 */
@Composable
internal fun BoxWithConstraintsScope.GroupCallTiles(
    call: GroupCallState,
    largeControls: MutableState<Boolean>,
    model: EliModel,
    engine: GroupCallEngine,
    contactNames: ContactNameDirectory,
    selectedMemberId: MutableState<String>
) {
    val columns = groupTileColumns(maxWidth, LocalDensity.current.fontScale)
    // Ceiling division of members by columns. For example, 5 members in 2 columns give (5+1)/2 = 3
    // rows. coerceAtLeast(1) keeps rows at one or more when there are no members, so the height
    // formula below never divides by zero.
    val rows = ((call.members.size + columns - 1) / columns).coerceAtLeast(1)
    // The branches are checked in order: large controls win over video, and video wins over
    // fitting to the screen. In the fitting case the height left after the 12dp gaps is split
    // evenly. For example, 600dp high with 3 rows gives (600 - 24) / 3 = 192dp, which is clamped
    // to 190dp.
    val tileHeight = when {
        largeControls.value -> 160.dp
        call.video -> 208.dp
        else -> ((maxHeight - 12.dp * (rows - 1)) / rows).coerceIn(150.dp, 190.dp)
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Splitting with chunked(columns) gives full rows plus a possibly shorter last row, which
        // is padded further down.
        call.members.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { participant ->
                    val id = participant.optString("id")
                    // A member is treated as the local user when its id matches the current
                    // profile's id. If that profile is null, no tile is local.
                    val local = id == model.state.value.me?.optString("id")
                    // The local tile uses the engine's own capture track, and remote tiles look up
                    // their id in remoteVideos. A missing entry gives null, and that tile falls
                    // back to the avatar.
                    val track = if (local) engine.localVideo else engine.remoteVideos[id]
                    // The local mute state comes from the call state. For remote members it comes
                    // from the participant JSON, and a missing flag reads as false.
                    val muted = if (local) call.muted else participant.optBoolean("muted")
                    val recovering = call.recovering.contains(id)
                    val connected = local || call.connected.contains(id)
                    // Sets the border and chip color by priority: speaking while unmuted comes
                    // first, then recovering, then connected, then a neutral color. The local user
                    // always counts as connected.
                    val color = when {
                        call.speaking.contains(id) && !muted -> Color(0xFF7AE8B1)
                        recovering -> Color(0xFFFFC471)
                        connected -> Color(0xFF62C9F4)
                        else -> Color(0xFF8298AE)
                    }
                    // For remote members a missing camera flag counts as on, so the video shows
                    // whenever a track exists.
                    val videoEnabled = if (local) call.camera else participant.optBoolean("camera", true)
                    // For the local tile the app's own profile is used for the avatar, the name
                    // and the profile click, falling back to the participant JSON when that
                    // profile is null.
                    val participantModel = if (local) model.state.value.me ?: participant else participant
                    Surface(
                        Modifier.weight(1f).height(tileHeight).border(1.dp, color.copy(alpha = .30f), RoundedCornerShape(26.dp)),
                        RoundedCornerShape(26.dp),
                        Color.Transparent
                    ) {
                        // Tapping anywhere on the tile opens that member's profile, including the
                        // local user's own profile.
                        Box(Modifier.background(Brush.verticalGradient(listOf(Color(0xFF1A1C1F), Color(0xFF050607)))).clickable { model.openPeerProfile(participantModel) }) {
                            if (videoEnabled && track != null) {
                                // The factory runs once per track, since the view is keyed on
                                // it. It sets up the renderer on the engine's shared EGL context
                                // and attaches it to the track as a sink. The renderer is mirrored
                                // only for the local camera, and it fills the tile by cropping
                                // rather than letterboxing.
                                key(track) { AndroidView(
                                    factory = { context ->
                                        SurfaceViewRenderer(context).apply {
                                            init(engine.eglBase.eglBaseContext, null)
                                            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                                            setMirror(local)
                                            setEnableHardwareScaler(true)
                                            track.addSink(this)
                                        }
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    onRelease = { renderer ->
                                        track.removeSink(renderer)
                                        renderer.release()
                                    }
                                ) }
                            } else {
                                Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                    AvatarView(participantModel, 54, 16)
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        contactNames.customDisplayName(participantModel),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        textAlign = TextAlign.Center,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                            }
                            // A bottom name strip is drawn over video and avatar tiles alike. It
                            // uses the same local-profile fallback as participantModel.
                            Text(
                                contactNames.customDisplayName(if (local) model.state.value.me ?: participant else participant),
                                Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = .45f)).padding(horizontal = 8.dp, vertical = 4.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The mic badge reflects the same muted value that decides speaking,
                            // so a muted member never shows the speaking color.
                            Row(Modifier.align(Alignment.BottomEnd).padding(6.dp).size(28.dp).background(Color.Black.copy(alpha = .45f), CircleShape), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                Icon(if (muted) Icons.Filled.MicOff else Icons.Filled.Mic, null, tint = if (muted) Color(0xFFFF4D66) else Color(0xFF3DE08A), modifier = Modifier.size(14.dp))
                            }
                            // The status label is chosen in order: recovering first, then any
                            // member that is not connected, then speaking while unmuted, and
                            // otherwise the connected label.
                            val statusText = when {
                                recovering -> "восстанавливаю"
                                !connected -> "соединение"
                                call.speaking.contains(id) && !muted -> "говорит"
                                else -> "подключён"
                            }
                            Text(
                                statusText,
                                Modifier
                                    .align(Alignment.TopStart)
                                    .padding(6.dp)
                                    .background(color.copy(alpha = .24f), RoundedCornerShape(11.dp))
                                    .border(1.dp, color.copy(alpha = .55f), RoundedCornerShape(11.dp))
                                    .padding(horizontal = 7.dp, vertical = 3.dp),
                                color = color,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Black
                            )
                            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                // The slider appears only for the selected member when that member
                                // is remote and unmuted, so the user can never change their own
                                // volume here.
                                AnimatedVisibility(selectedMemberId.value == id && !local && !muted) {
                                    // When the engine has no volume stored for this member, unity
                                    // gain of 1.0 is assumed.
                                    val remoteVolume = engine.remoteVolumes[id] ?: 1.0
                                    Row(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = .62f), RoundedCornerShape(16.dp)).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = Color.White, modifier = Modifier.size(18.dp))
                                        // The slider covers gain from 0 to 2, so a gain of 1.0
                                        // puts the thumb at 0.5. When moved, the value is doubled,
                                        // clamped to 0.05–2.0 and rounded to steps of 0.05. For
                                        // example, 0.37 → 0.74 → round(14.8)/20 = 0.75, and 0 →
                                        // 0.05 instead of silence.
                                        Slider(
                                            value = (remoteVolume.toFloat() / 2f).coerceIn(0f, 1f),
                                            onValueChange = { engine.setRemoteVolume(id, ((it * 2.0).coerceIn(.05, 2.0).let { value -> kotlin.math.round(value * 20.0) / 20.0 })) },
                                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                                            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = AccentBlue)
                                        )
                                        // The percentage is read from the engine's stored gain
                                        // rather than the slider position. For example, 0.75 shows
                                        // as 75%, and the maximum of 2.0 shows as 200%.
                                        Text("${(remoteVolume * 100).roundToInt()}%", color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
                                    }
                                }
                            }
                        }
                    }
                }
                // Pad an incomplete last row so its tiles keep the same width
                if (row.size < columns) Spacer(Modifier.weight(1f))
            }
        }
    }
}
