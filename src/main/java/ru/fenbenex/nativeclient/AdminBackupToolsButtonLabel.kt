/*
 * Supplies the create-backup button's label and picks its text on each composition from the busy
 * holder; the RowScope receiver goes unused.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AdminBackupToolsButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Создаём…" else "Создать копию")
}
