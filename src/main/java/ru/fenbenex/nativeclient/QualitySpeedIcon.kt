/*
 * Draws a white three-dot icon with a spoken content description. It is shrunk to 20 dp instead of
 * the 24 dp Icon default, so it sits smaller than the sibling icons.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun QualitySpeedIcon() {
    Icon(
        imageVector = Icons.Rounded.MoreVert,
        contentDescription = "Качество и скорость",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}
