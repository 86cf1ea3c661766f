/*
 * Which chat receives what another app shared (MainActivity reads SEND / SEND_MULTIPLE into
 * sharedUris and sharedText): the chats as radio rows, then onPick with the chosen one.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What is shared (the file count and the text), the chats to choose from, and send or cancel. */
@Composable
internal fun ShareTargetDialog(state: AppState, model: EliModel, uris: List<Uri>, text: String, onDismiss: () -> Unit, onPick: (Chat) -> Unit) {
    val selected = remember { mutableStateOf<Chat?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Отправить в чат") },
        text = {
            Column {
                if (uris.isNotEmpty()) Text("Файлов: ${uris.size}", style = MaterialTheme.typography.labelMedium)
                if (text.isNotBlank()) Text(text, color = eliMuted, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                LazyColumn(Modifier.heightIn(max = 360.dp)) { items(state.chats.size) { index -> ChatItemContent(state.chats, selected, index) } }
            }
        },
        confirmButton = { Button({ selected.value?.let(onPick) }, enabled = selected.value != null) { ShareTargetButtonContent(uris) } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
