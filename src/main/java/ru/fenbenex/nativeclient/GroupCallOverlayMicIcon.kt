/*
 * Draws the microphone glyph in white, picking the crossed-out variant whenever the call state
 * reports muted.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class GroupCallOverlayMicIcon(
    private val call: GroupCallState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The glyph switches with call.muted, but the content description is always the fixed word
        // "mute".
        Icon(
            if (call.muted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
            contentDescription = "mute",
            tint = Color.White,
        )
    }
}
