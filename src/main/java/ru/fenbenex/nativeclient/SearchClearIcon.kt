/*
 * Shows a close icon only while the shared search query holds non-blank text; tapping it sets the
 * query to an empty string, which hides the icon on the next recomposition.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SearchClearIcon(private val query: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val current = query.value //NOTE: query text
        if (current.isNotBlank()) EliIcon(
            icon = Icons.Rounded.Close,
            label = "Очистить",
            onClick = remember { { query.value = "" } },
        )
    }
}
