/*
 * Renders the chat at the given index as a chat row wired to the model.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.ChatItem10(
    index: Int,
    items: List<Chat>,
    model: EliModel
) {
    val chat = items[index]
    // Keyed on model and chat, so the action is rebuilt only when either changes.
    val action = remember(model, chat) { OpenChatAction(model, chat) }
    ChatRow(chat, model, action)
}
