/*
 * Builds the items of one chat's action menu from values fixed at construction. Every item sets
 * chatMenu to false to close the menu. The other work either calls model or writes hoisted
 * MutableState (contact, history, groupTools) held by the caller. Archiving alone runs on
 * workspaceScope through runWorkspaceTask, which reports into workspaceError. Content must run
 * inside a ColumnScope.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Содержимое выпадающего меню действий с чатом.
class DropdownMenuContent(
    val workspaceScope: CoroutineScope,
    val model: EliModel,
    val chat: Chat,
    val archived: Set<String>,
    val state: AppState,
    val chatMenu: MutableState<Boolean>,
    val workspaceError: MutableState<String>,
    val contact: MutableState<Chat?>,
    val history: MutableState<String>,
    val groupTools: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // The menu closes before the coroutine starts, so it hides even when the archive call is
        // slow or fails. An id found in archived is unarchived, otherwise archived.
        DropdownMenuItem(
            text = { chatMenuHeader(archived, chat) },
            onClick = {
                chatMenu.value = false
                workspaceScope.launch {
                    runWorkspaceTask(
                        task = {
                            if (chat.id in archived) model.unarchiveChat(chat.id) else model.archiveChat(
                                chat.id
                            )
                        },
                        error = workspaceError
                    )
                }
            }
        )
        DropdownMenuItem(
            text = { Text(text = stringResource(id = R.string.contacts)) },
            onClick = {
                contact.value = chat
                chatMenu.value = false
            }
        )
        // history carries a mode string: this item sets "search" and the next sets "all".
        DropdownMenuItem(
            text = { Text(text = "Поиск в чате") },
            onClick = {
                history.value = "search"
                chatMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text(text = "Все сообщения") },
            onClick = {
                history.value = "all"
                chatMenu.value = false
            }
        )
        // Unlike archiving, muteChat is called directly on the click, not on workspaceScope, and
        // nothing is written to workspaceError.
        DropdownMenuItem(
            text = { chatMenuDetails(chat) },
            onClick = {
                model.muteChat(chat)
                chatMenu.value = false
            }
        )
        if (chat.group) {
            val favoriteOwner = chat.data.optString("favorite_owner")
            // Group tools appear only for groups whose favorite_owner value is blank.
            if (favoriteOwner.isBlank()) {
                DropdownMenuItem(
                    text = { Text(text = "Инструменты группы") },
                    onClick = {
                        groupTools.value = true
                        chatMenu.value = false
                    }
                )
            }
        }
        // Non-group chats always get this item, while for groups creator_id must equal the id in
        // state.me.
        val authorId = chat.data.optString("creator_id")
        // Очистку чата в группе может выполнить только её создатель
        if (!chat.group || authorId == state.me?.optString("id")) {
            // The item's onClick does nothing, so clearChat runs and the menu closes only after
            // ConfirmButton calls onConfirm.
            DropdownMenuItem(
                text = {
                    ConfirmButton(
                        title = "Очистить чат",
                        message = "Удалить переписку у участников? Это действие нельзя отменить.",
                        onConfirm = {
                            model.clearChat(chat)
                            chatMenu.value = false
                        }
                    )
                },
                onClick = {}
            )
        }
    }
}
