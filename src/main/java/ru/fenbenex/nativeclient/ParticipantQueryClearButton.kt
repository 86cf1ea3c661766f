/*
 * Shows a clear icon only while the participant search text is non-empty. Tapping it empties the
 * query, so the button disappears on the next recomposition.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ParticipantQueryClearButton(participantQuery: MutableState<String>) {
  if (participantQuery.value.isNotEmpty()) {
    IconButton(onClick = { participantQuery.value = "" }) {
      Icon(Icons.Filled.Clear, contentDescription = "Очистить поиск")
    }
  }
}
