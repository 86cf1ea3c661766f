/*
 * Renders the current search error as a lazy-list item in the theme's error color, with 20dp
 * padding on all sides.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchErrorText(private val error: MutableState<String>) : @Composable (LazyItemScope) -> Unit {
    //NOTE: search error message
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading error.value inside composition makes the item redraw whenever the shared error
        // text changes.
        Text(error.value, Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error)
    }
}
