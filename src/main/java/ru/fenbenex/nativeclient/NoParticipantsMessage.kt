/*
 * Shows the empty participant list text, choosing it by whether a search query is entered.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.NoParticipantsMessage(query: String) {
    // A blank query means no candidates remain at all; otherwise the filter matched nobody.
    Text(if (query.isBlank()) "Все доступные контакты уже в группе" else "Участники не найдены", Modifier.padding(20.dp), color = eliMuted)
}
