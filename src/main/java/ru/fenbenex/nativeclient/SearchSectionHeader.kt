/*
 * Renders a fixed section label as a lazy-list item in the muted color, padded 20dp horizontally
 * and 10dp vertically; the label is set once at construction.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchSectionHeader(private val label: String) : @Composable (LazyItemScope) -> Unit {
    //NOTE: search section label
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(label, Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = EliMuted)
    }
}
