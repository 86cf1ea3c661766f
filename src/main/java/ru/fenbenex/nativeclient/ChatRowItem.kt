/*
 * Renders the chat at a lazy list index as a ChatRow with its row action.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChatRowItem(
    private val items: List<Chat>,
    private val model: EliModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val chat = items[index]
        // Keyed on model and chat, so the action is rebuilt only when one of them changes.
        val action = remember(model, chat) { OpenChatAction(model, chat) }
        with(scope) {
            ChatRow(chat, model, action)
        }
    }
}
