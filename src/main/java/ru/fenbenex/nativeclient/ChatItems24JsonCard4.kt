/*
 * Renders the JSONObject at a given list index inside an elevated card padded 20dp horizontally
 * and 8dp vertically.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private class ChatItems24JsonCard4(
    private val items: List<Any?>,
    private val model: EliModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index] as JSONObject
        ElevatedCard(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
        ) { ChatAppCardContent(card.optJSONObject("user") ?: card, model) }
    }
}
