/*
 * Draws a one-line bar for a pinned message. Tapping the bar asks the model to jump to that
 * message by its id. The close button passes the same entry to the model's message action under
 * the name "pin". Every part reads state.pinned.last(), so the bar always shows the last entry in
 * the list and needs at least one, because last() throws on an empty list.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun PinnedMessageBar(model: EliModel, state: AppState) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { model.jumpToMessage(state.pinned.last().optString("id")) }
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Rounded.PushPin, null, Modifier.size(20.dp), tint = eliBlue)
        Column(Modifier.weight(1f)) {
            Text("Закреплённое сообщение", color = eliBlue, style = MaterialTheme.typography.labelMedium)
            // Blank or whitespace-only text falls back to a fixed label, and long text is cut to
            // one line with an ellipsis.
            Text(
                text = state.pinned.last().optString("text").ifBlank { "Вложение" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The bar keeps no state of its own, so after this call it shows whatever state.pinned
        // holds when it next recomposes.
        EliIcon(Icons.Rounded.Close, "Открепить сообщение") { model.messageAction(state.pinned.last(), "pin") }
    }
}
