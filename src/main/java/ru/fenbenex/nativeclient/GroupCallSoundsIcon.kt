/*
 * Renders the speaker icon for whether call sounds are on, reading IntercomOptions through a State
 * so the icon recomposes when the option changes.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

private class GroupCallSoundsIcon(
    private val sounds: State<IntercomOptions>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (sounds.value.sounds) Icons.Rounded.VolumeUp else Icons.Rounded.VolumeOff,
            contentDescription = if (sounds.value.sounds) "Выключить звуки звонка" else "Включить звуки звонка",
            tint = Color(0xFFA9BFD3)
        )
    }
}
