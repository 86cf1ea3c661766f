/*
 * Draws a white close cross icon with a spoken content description, at the Icon default size of 24
 * dp.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun DismissIcon() {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "Закрыть",
        tint = Color.White
    )
}
