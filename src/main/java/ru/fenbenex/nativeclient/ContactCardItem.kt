/*
 * Renders one contact card for a lazy list slot. The item at the given index is read from items,
 * its nested user object is taken out if there is one, and ContactCardContent draws that user
 * inside a padded elevated card.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ContactCardItem(
    private val items: List<JSONObject>,
    private val contactNames: ContactNameDirectory,
    private val model: EliModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            val message = items[index]
            // An item with no "user" object is treated as the user record itself.
            val user = message.optJSONObject("user") ?: message
            ElevatedCard(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                ContactCardContent(
                    user = user,
                    contactNames = contactNames,
                    model = model,
                )
            }
        }
    }
}
