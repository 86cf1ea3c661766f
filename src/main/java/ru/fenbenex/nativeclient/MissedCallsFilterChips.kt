/*
 * Builds a lazy-list item with a horizontally scrolling row of call filter chips bound to one
 * shared MutableState, so tapping a chip writes its key there and anything reading that state
 * recomposes.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A chip shows as selected only when filter.value equals its key; any other value leaves all four
 * unselected.
 */
internal fun MissedCallsFilterChips(filter: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { listOf("all" to "Все", "missed" to "Пропущенные", "outgoing" to "Исходящие", "incoming" to "Входящие").forEach { (key, label) -> FilterChip(selected = filter.value == key, onClick = { filter.value = key }, label = { Text(label) }) } }
}
