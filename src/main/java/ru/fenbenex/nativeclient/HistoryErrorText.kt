/*
 * Builds a lazy-list item that shows the current history error text in the theme's error color.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The text is read from errorState on each composition, so a new value recomposes this item.
 */
internal fun HistoryErrorText(
    errorState: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    Text(
        errorState.value,
        color = MaterialTheme.colorScheme.error
    )
}
