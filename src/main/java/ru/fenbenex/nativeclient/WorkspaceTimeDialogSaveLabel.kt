/*
 * Draws the save button's row content. It shows an optional leading spinner or bell icon, followed
 * by a centered label chosen from the busy, editing and reminder flags.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private class WorkspaceTimeDialogSaveLabel(
    private val reminder: Boolean,
    private val editing: JSONObject?,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // While busy, a 16dp spinner and a 6dp gap take the leading slot. The bell below requires
        // not-busy, so the spinner and the bell never appear together.
        if (workspaceTimeDialogBusy(busy)) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(6.dp))
        }
        if (reminder && !workspaceTimeDialogBusy(busy)) {
            Icon(
                Icons.Rounded.Notifications,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            if (workspaceTimeDialogBusy(busy)) "Сохраняем…" else when {
                editing != null -> "Сохранить"
                reminder -> "Напомнить"
                else -> "Запланировать"
            },
            textAlign = TextAlign.Center
        )
    }
}
