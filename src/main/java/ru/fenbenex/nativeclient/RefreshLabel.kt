/*
 * Emits one fixed text label; the RowScope receiver lets it be called only inside row content.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RefreshLabel() {
    Text("Обновить")
}
