/*
 * Draws one row of a people-with-reactions list for the JSON user at a given index: an avatar, the
 * display name on a single line, then that user's emojis. The filter is read from shared mutable
 * state during composition, so changing it recomposes the row and narrows which emojis appear.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * items is indexed directly by invoke, so each index passed must be within its bounds or the list
 * throws.
 */
internal class ReactionPeopleItemContent(
    private val items: List<JSONObject>,
    private val model: EliModel,
    private val filterDelegate: MutableState<String>,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading through the delegate subscribes this composition to later writes to
        // filterDelegate.
        val filter by filterDelegate
        val user = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EliAvatar(displayName(user), user, model, 42)
            // weight(1f) gives the name whatever width the avatar and emojis leave, cutting it
            // with an ellipsis when too long.
            Text(text = displayName(user), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // optJSONArray yields null for a missing or non-array field, so such a user gets
                // an empty emoji row.
                user.optJSONArray("emojis")?.also { emojis ->
                    List(emojis.length()) { index ->
                        emojis.optString(index)
                    }.forEach { emoji ->
                        // An empty filter shows every emoji the user reacted with
                        if (filter.isEmpty() || filter == emoji) {
                            // Example: with filter holding one emoji and the user's array holding
                            // that emoji and another, only the matching one is drawn.
                            Text(text = emoji, modifier = Modifier.padding(start = 4.dp))
                        }
                    }
                }
            }
        }
    }
}

/** One row of ReactionPeopleContent's list, drawn by ReactionPeopleItemContent. */
@Composable
internal fun LazyItemScope.ReactionPeopleItem(user: JSONObject, names: ContactNameDirectory, model: EliModel, filter: String) =
    ReactionPeopleItemContent(listOf(user), model, remember(filter) { mutableStateOf(filter) }).invoke(this, 0)
