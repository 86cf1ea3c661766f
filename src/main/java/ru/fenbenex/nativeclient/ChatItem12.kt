/*
 * Draws the chat at a list position as a row bound to the model.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.ChatItem12(
    index: Int,
    items: List<Chat>,
    model: EliModel
) {
    val chat = items[index]
    // The action is rebuilt only when the model or the chat changes, not on every recomposition.
    val action = remember(model, chat) { OpenChatAction(model, chat) }
    ChatRow(chat, model, action)
}
