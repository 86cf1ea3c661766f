/*
 * Draws a white three-dot icon with a spoken content description, at the default Icon size.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun AudioSettingsIcon() {
    // The white tint overrides the content color the Icon would otherwise inherit.
    Icon(
        imageVector = Icons.Rounded.MoreVert,
        contentDescription = "Настройки аудио",
        tint = Color.White
    )
}
