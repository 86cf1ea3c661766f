/*
 * Shows a muted, padded placeholder for an empty participant list. A blank query says every
 * available contact is already in the group; any other query says no participants were found.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EmptyParticipantsMessage(query: String) {
  Text(
    if (query.isBlank()) "Все доступные контакты уже в группе" else "Участники не найдены",
    modifier = Modifier.padding(20.dp),
    color = eliMuted,
  )
}
