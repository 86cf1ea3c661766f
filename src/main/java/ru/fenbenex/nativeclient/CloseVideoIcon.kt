/*
 * Draws a white back-arrow icon with a spoken content description, at the default Icon size.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun CloseVideoIcon() {
    Icon(
        imageVector = Icons.Rounded.ArrowBack,
        contentDescription = "Закрыть видео",
        tint = Color.White
    )
}
