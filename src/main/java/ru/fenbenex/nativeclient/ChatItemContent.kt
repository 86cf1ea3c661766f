/*
 * Renders chat rows for lazy lists. A callable class draws a row that opens its chat on click. An
 * extension function draws a share-target row with a radio button bound to a shared selection
 * state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatItemContent(
    private val items: List<Chat>,
    private val model: EliModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val chat = items[index]
        // The handler is remembered per model and chat, so recomposition reuses it unless either
        // one changes.
        val onClick = remember(model, chat) { OpenChatAction(model, chat) }
        ChatRow(chat, model, onClick)
    }
}

@Composable
internal fun LazyItemScope.ChatItemContent(
    items: List<Chat>,
    selected: MutableState<Chat?>,
    index: Int,
) {
    // The index must lie within items, or the lookup throws.
    val chat = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = ShareTargetSelectA(chat, selected))
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is matched by key, not by instance, so another Chat object with the same key
        // still shows as selected; a null selection marks no row.
        RadioButton(
            selected = selected.value?.key == chat.key,
            onClick = ShareTargetSelectB(chat, selected),
        )
        Text(chat.name, Modifier.weight(1f))
        // Group chats get the groups icon and others the person icon; the icon is decorative, so
        // it has no content description.
        Icon(
            if (chat.group) Icons.Rounded.Groups else Icons.Rounded.Person,
            contentDescription = null,
            tint = eliMuted,
        )
    }
}
