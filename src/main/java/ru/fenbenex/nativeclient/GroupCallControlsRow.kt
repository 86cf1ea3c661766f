/*
 * Draws the group-call control bar as a full-width row of equally weighted buttons for microphone,
 * audio device, optional camera and hang-up. Mic and camera clicks go straight to the engine,
 * while audio-device choice is handed back to the caller through a callback.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Headset
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun GroupCallControlsRow(call: GroupCallState, engine: GroupCallEngine, largeControls: Boolean, onAudioRoutes: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon and spoken label both come from call.muted. The same flag is passed as the
        // extra positional argument, so that argument is true while the mic is off.
        GroupCallAction(if (call.muted) Icons.Rounded.MicOff else Icons.Rounded.Mic, "Микрофон", if (call.muted) "Включить микрофон" else "Выключить микрофон", Modifier.weight(1f), call.muted, largeControls = largeControls, onClick = engine::toggleMute)
        GroupCallAction(Icons.Rounded.Headset, "Звук", "Выбрать устройство звука", Modifier.weight(1f), largeControls = largeControls, onClick = onAudioRoutes)
        // With no video, only three weighted buttons remain, and each takes a third of the width
        // instead of a quarter.
        if (call.video) {
            // Passing !call.camera makes that argument true when the camera is off, matching the
            // mute button's rule.
            GroupCallAction(if (call.camera) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff, "Камера", if (call.camera) "Выключить камеру" else "Включить камеру", Modifier.weight(1f), !call.camera, largeControls = largeControls, onClick = engine::toggleCamera)
        }
        // Marked destructive; leaving the call goes directly through engine::leave.
        GroupCallAction(Icons.Rounded.CallEnd, "Завершить", "Завершить звонок", Modifier.weight(1f), destructive = true, largeControls = largeControls, onClick = engine::leave)
    }
}
