/*
 * Renders a confirm button whose action clears the given chat through the model and then closes
 * the chat menu.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChatAppClearChat(model: EliModel, chat: Chat, chatMenu: MutableState<Boolean>) {
    ConfirmButton(
        "Очистить чат",
        "Удалить переписку у участников? Это действие нельзя отменить.",
        {
            model.clearChat(chat)
            // The menu closes only after the clear request is made.
            chatMenu.value = false
        },
    )
}
