/*
 * Supplies the create-backup button's label and picks its text on each composition from
 * adminBackupToolsBusy applied to the busy holder; the RowScope receiver goes unused.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdminBackupToolsButtonLabel(
    private val busy: MutableState<Boolean>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (adminBackupToolsBusy(busy)) "Создаём…" else "Создать копию")
    }
}
