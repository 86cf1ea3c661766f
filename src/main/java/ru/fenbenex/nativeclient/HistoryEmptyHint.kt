/*
 * Builds the lazy-list item shown when a history search finds no matches, as muted text with 20 dp
 * padding.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reads hasMoreState on each composition. While it is true, the text says the loaded history has
 * no matches and that earlier messages can be loaded. Otherwise it only says there are no matches.
 */
internal fun HistoryEmptyHint(
    hasMoreState: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
    Text(
        if (hasMoreState.value) {
            "В загруженной истории совпадений нет. Можно загрузить предыдущие сообщения."
        } else {
            "Совпадений нет"
        },
        modifier = Modifier.padding(20.dp),
        color = eliMuted
    )
}
