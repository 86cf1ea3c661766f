/*
 * Renders the add button's label with the number of selected participants, so three selected ids
 * show 3 in parentheses.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AddParticipantsButtonLabel(selected: MutableState<Set<String>>) {
  Text("Добавить (${selected.value.size})")
}
