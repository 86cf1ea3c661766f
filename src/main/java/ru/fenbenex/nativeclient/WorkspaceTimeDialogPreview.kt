/*
 * Shows a stored preview string as muted, padded body text, capped at three lines and ending in an
 * ellipsis, so long content cannot stretch the dialog.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class WorkspaceTimeDialogPreview(
    private val preview: String,
) {
    @Composable
    operator fun invoke() {
        // The onSurfaceVariant colour makes this text read as secondary to the dialog's main
        // content.
        Text(
            preview,
            modifier = Modifier.padding(14.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
