/*
 * Renders the chat screen's header. With no open chat it shows the brand. Otherwise it shows a
 * clickable row with the chat's avatar, its name and the peer's status, and tapping that row
 * publishes the chat through a shared mutable state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatAppContact(state: AppState, contact: MutableState<Chat?>, model: EliModel) {
    val chat = state.chat
    // The chat is read once into a local value, so the null check also covers every use inside the
    // row.
    if (chat == null) EliBrand() else {
        // A tap stores the open chat in contact, which hands it back to the caller.
        Row(
            Modifier.clickable { contact.value = chat },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar gets size 38 and the group flag.
            EliAvatar(chat.name, chat.data, model, 38, chat.group)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    chat.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The typing flag is true only when this chat's id is in the state's typingPeers.
                PeerStatus(
                    chat,
                    state.typingPeers.contains(chat.id),
                    MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
