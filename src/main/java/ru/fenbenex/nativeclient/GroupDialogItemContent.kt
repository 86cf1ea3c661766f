/*
 * Returns a renderer for a lazy list's items, where each index draws one chat from the list. Row
 * taps and the checkbox both change the same set of chat ids held in the shared MutableState. Each
 * change assigns a new set instead of mutating the old one, so Compose sees a new value and
 * redraws the rows.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Row for one chat in the group dialog: avatar, name and a selection checkbox. */
internal fun groupDialogItemContent(
    items: List<Chat>,
    selectedDelegate: MutableState<Set<String>>,
    model: EliModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chat = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = {
                val selected = selectedDelegate.value
                selectedDelegate.value =
                    if (selected.contains(chat.id)) selected - chat.id else selected + chat.id
            })
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EliAvatar(chat.name, chat.data, model, 44)
        // The weight takes the row's leftover width, which keeps the checkbox at the right edge.
        // Long names are cut to one line with an ellipsis.
        Text(chat.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Reading the state during composition subscribes this row, so a toggle from either the
        // row or the checkbox updates the mark.
        val checked = selectedDelegate.value.contains(chat.id)
        // The checkbox sets membership from isChecked rather than flipping it. Checking an id
        // already in the set leaves the set unchanged.
        Checkbox(
            checked = checked,
            onCheckedChange = { isChecked ->
                val selected = selectedDelegate.value
                selectedDelegate.value = if (isChecked) selected + chat.id else selected - chat.id
            },
        )
    }
}
