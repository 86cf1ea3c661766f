/*
 * Keeps one composable RowScope label, "Save copy", created once with the object and reused
 * wherever it is passed.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AdminBackupLabels {
    internal val saveCopyLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить копию")
    }
}
