/*
 * Draws the Chat at a given list index as a ChatRow with a remembered OpenChatAction.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ChatItems24Row8(
    private val items: List<Any?>,
    private val model: EliModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chat = items[index] as Chat
        // Keyed on model and chat, so the action is rebuilt only when either changes.
        val onClick = remember(model, chat) { OpenChatAction(model, chat) }
        ChatRow(chat, model, onClick)
    }
}
