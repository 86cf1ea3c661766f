/*
 * Chooses what the send button shows from the upload, sending and draft state in AppState plus the
 * recording flag, testing them in a fixed priority order.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendButtonContent(
    private val state: AppState,
    private val recording: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // uploadPercent is read once into a local, so the null check and the label use the same
        // value.
        val progress = state.uploadPercent
        // A non-null percent wins, so 40 shows "40%". Sending with attachments but no percent
        // shows "100%", and sending without attachments shows a spinner. Otherwise recording gives
        // Stop, a blank draft with no attachments gives Mic, and anything else gives Send, with
        // the description chosen by the same tests.
        if (progress != null) Text("$progress%", style = MaterialTheme.typography.labelSmall)
        else if (state.sending && state.attachments.isNotEmpty()) Text("100%", style = MaterialTheme.typography.labelSmall)
        else if (state.sending) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        else                             Icon(
               if (recording) Icons.Rounded.Stop
               else if (state.draft.isBlank() && state.attachments.isEmpty()) Icons.Rounded.Mic
               else Icons.Rounded.Send,
               if (recording) "Завершить запись"
               else if (state.draft.isBlank() && state.attachments.isEmpty()) "Записать голосовое"
               else "Отправить")
    }
}
