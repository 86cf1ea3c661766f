package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun ConfirmButton(label: String, question: String, onConfirm: () -> Unit) {
    // Kept with remember, not rememberSaveable, so an open prompt closes on a configuration
    // change.
    var show by remember { mutableStateOf(false) }
    TextButton(onClick = { show = true }) { Text(label) }
    // Every way out hides the dialog; only the confirm button then calls onConfirm.
    if (show) AlertDialog(
        onDismissRequest = { show = false },
        text = { Text(question) },
        confirmButton = { TextButton(onClick = { show = false; onConfirm() }) { Text(strings.yes) } },
        dismissButton = { TextButton(onClick = { show = false }) { Text(strings.no) } },
    )
}

@Composable
internal fun CallDialog(
    call: CallState,
    engine: CallEngine,
    onAccept: () -> Unit,
    onClose: () -> Unit,
    onMinimize: () -> Unit,
) {
    // Back press or another dismiss request minimizes the call instead of ending it. Taps outside
    // are ignored, and the dialog spans the full window, drawing under the system bars.
    Dialog(
        onDismissRequest = onMinimize,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The call screen is always dark, whatever the app theme.
        EliTheme(darkTheme = true) {
            CallDialogContent(call, engine, onAccept, onClose, onMinimize)
        }
    }
}

@Composable
private fun CallControl(icon: ImageVector, label: String, active: Boolean, color: Color? = null, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An explicit color overrides the active/inactive palette
        val bg = color ?: if (active) eliBlue else eliPanel
        // onPrimary content is used only on the eliBlue active background; any explicit color gets
        // white content.
        val fg = if (active && color == null) MaterialTheme.colorScheme.onPrimary else Color.White
        FilledIconButton(onClick = onClick, modifier = Modifier.size(62.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = bg, contentColor = fg)) {
            Icon(icon, label, modifier = Modifier.size(27.dp))
        }
        Text(label, color = eliMuted, style = MaterialTheme.typography.labelMedium)
    }
}
