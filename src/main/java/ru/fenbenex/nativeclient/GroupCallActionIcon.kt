/*
 * Wraps an icon and its accessibility description as a composable function object, so a caller
 * builds one and invokes it at once to draw the icon.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class GroupCallActionIcon(
    private val icon: ImageVector,
    private val description: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(23.dp),
        )
    }
}
