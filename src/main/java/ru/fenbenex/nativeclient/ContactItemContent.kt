/*
 * Adds one selectable row per contact to a lazy list, each with an avatar, an ellipsized name and
 * a checkbox. Selection is the shared selected state, a set of contact ids. Both the row click and
 * the checkbox call toggleContactSelection with the same limit, so either one changes the same
 * set.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private fun LazyListScope.ContactItemContent(
    items: List<Chat>,
    limit: Int,
    selected: MutableState<Set<String>>,
    model: EliModel
) {
    // Rows are keyed by contact id, so Compose keeps each row's remembered lambdas with its
    // contact when the list is reordered or filtered. Ids must be unique, because duplicate keys
    // make the lazy list throw.
    items(items, key = { it.id }) { contact ->
        val checked = selected.value.contains(contact.id)
        // Unchecked contacts can't be picked once the limit is reached
        val enabled = checked || selected.value.size < limit
        val toggle = remember(limit, contact) {
            {
                toggleContactSelection(limit, selected, contact.id)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = enabled,
                    onClick = toggle
                )
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            EliAvatar(contact.name, contact.data, model, 44)
            Text(
                contact.name,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The new checked value passed to onCheckedChange is ignored, and the id is toggled in
            // the set, just as a row click does.
            Checkbox(
                checked = checked,
                onCheckedChange = remember(limit, contact) {
                    { toggleContactSelection(limit, selected, contact.id) }
                },
                enabled = enabled
            )
        }
    }
}
