/*
 * Labels the add button with its text followed by the count of selected ids in parentheses.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.AddButtonLabel(selected: MutableState<Set<String>>) {
    // Reading selected.value here recomposes the label whenever the set changes.
    Text("Добавить (${selected.value.size})")
}
