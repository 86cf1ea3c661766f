/*
 * Draws a small white microphone badge that shows the mute state, with a content description that
 * matches it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class GroupCallMicIcon(private val muted: Boolean) {
    @Composable
    operator fun invoke() {
        // Padding is applied before size, so the 15 dp icon sits inside a 6 dp inset and takes 27
        // dp in total.
        Icon(
            imageVector = if (muted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
            contentDescription = if (muted) "Микрофон выключен" else "Микрофон включён",
            modifier = Modifier
                .padding(6.dp)
                .size(15.dp),
            tint = Color.White
        )
    }
}
