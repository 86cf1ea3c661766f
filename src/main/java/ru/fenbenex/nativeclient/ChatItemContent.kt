package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChatItemContent(
    private val items: List<Chat>,
    private val model: EliModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val chat = items[index]
        // Keyed on model and chat, so the click action is rebuilt only when either changes.
        val onClick = remember(model, chat) { OpenChatAction(model, chat) }
        ChatRow(chat, model, onClick)
    }
}
