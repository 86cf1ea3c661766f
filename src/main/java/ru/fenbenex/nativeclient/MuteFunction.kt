/*
 * Shows the group call's action bar as one horizontally scrollable row with three buttons:
 * microphone toggle, camera toggle and leave. Each button gets its enabled state from
 * GroupCallActionPolicy, and clicks go straight to the matching GroupCallEngine method. The labels
 * and icons follow the current GroupCallState, so the bar updates whenever that state changes.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GroupCallProductActions(
    call: GroupCallState,
    largeControls: Boolean,
    engine: GroupCallEngine
) {
    Column(
        Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // The row scrolls horizontally, so the three buttons stay reachable when large controls or
        // a narrow screen leave too little width.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // The icon shows the current mic state, while the label names the action a tap will
            // take. The button is highlighted while muted.
            GroupAction(
                selected = call.muted,
                icon = if (call.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                label = if (call.muted) "Вкл. мик." else "Откл. мик.",
                enabled = GroupCallActionPolicy.canMute(call),
                onClick = engine::mute,
                modifier = Modifier.weight(1f, fill = false),
                largeControls = largeControls
            )
            // The highlight follows call.video, while the icon and label follow call.camera, so
            // the two can differ.
            GroupAction(
                selected = call.video,
                icon = if (call.camera) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                label = if (call.camera) "Камера" else "Вкл. камеру",
                enabled = GroupCallActionPolicy.canCamera(call),
                onClick = engine::camera,
                modifier = Modifier.weight(1f, fill = false),
                largeControls = largeControls
            )
            // The leave button is never highlighted and is always enabled, no matter what the
            // policy object says about the other actions.
            GroupAction(
                selected = false,
                icon = Icons.Filled.CallEnd,
                label = "Выйти",
                enabled = true,
                onClick = engine::leave,
                modifier = Modifier.weight(1f, fill = false),
                largeControls = largeControls
            )
        }
    }
}
