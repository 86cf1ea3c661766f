/*
 * Emits an icon followed by a text label, placed side by side by the enclosing row.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.StickersLabel() {
    // A null description makes accessibility skip the icon, so the text alone names it.
    Icon(Icons.Rounded.AutoAwesome, contentDescription = null)
    Text("Стикеры")
}
