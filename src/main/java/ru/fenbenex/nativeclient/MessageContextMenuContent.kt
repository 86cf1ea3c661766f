/*
 * Builds the body of a message's context menu inside a caller's column, showing either the list of
 * who reacted or a scrollable action list. The caller owns three flags passed in as MutableState:
 * showReactions, moveFavorite and delete. Some actions flip one of those flags and leave the menu
 * open. Others call EliModel with the message and then run onDismiss. Forward and select only run
 * the callbacks they were given.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Forward
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Reply
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Bottom sheet content of the message context menu: either the reaction list or the action list.
internal class MessageContextMenuContent(
    private val message: JSONObject,
    private val model: EliModel,
    private val showReactions: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val clipboard: ClipboardManager,
    private val onForward: () -> Unit,
    private val onSelect: () -> Unit,
    private val state: State<AppState>,
    private val reactions: List<String>,
    private val moveFavorite: MutableState<Boolean>,
    private val delete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // showReactions picks the view on each recomposition. The reactions action sets it to
            // true, and onBack sets it to false, so the user can switch back and forth without the
            // sheet closing.
            if (showReactions.value) {
                ReactionPeopleContent(
                    message = message,
                    model = model,
                    onBack = { showReactions.value = false },
                )
            } else {
                // navigationBarsPadding keeps the last actions above the system navigation bar.
                // verticalScroll lets a long action list scroll when it is taller than the sheet.
                Column(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Surface(
                        shape = RoundedCornerShape(24.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        // The rounded surface groups what MessageContextMenuItems draws for this
                        // message apart from the actions below. It receives the reaction strings
                        // and the same onDismiss.
                        MessageContextMenuItems(
                            message = message,
                            model = model,
                            state = state,
                            reactions = reactions,
                            onDismiss = onDismiss,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // The chat may be null. The safe call then hands null on to isEliServicePeer,
                    // and the reply action is hidden only when that check returns true.
                    val chat = state.value.chat
                    if (!chat?.data.isEliServicePeer()) {
                        MenuAction(
                            icon = Icons.Rounded.Reply,
                            title = "Ответить",
                        ) {
                            model.reply(message)
                            onDismiss()
                        }
                    }
                    // The isNull check is needed because org.json's optString turns a JSON null
                    // into the literal text "null", which is not blank.
                    if (!message.isNull("text") && message.optString("text").isNotBlank()) {
                        MenuAction(
                            icon = Icons.Rounded.ContentCopy,
                            title = "Копировать текст",
                        ) {
                            clipboard.setText(AnnotatedString(message.optString("text")))
                            onDismiss()
                        }
                    }
                    // Neither forward nor select calls onDismiss here, so closing the menu is left
                    // to the callbacks.
                    MenuAction(Icons.Rounded.Forward, "Переслать") { onForward() }
                    MenuAction(Icons.Rounded.CheckCircleOutline, "Выбрать сообщения") { onSelect() }
                    MenuAction(Icons.Rounded.EmojiEmotions, "Кто поставил реакции") { showReactions.value = true }
                    // This action appears only when the chat has a non-blank favorite_owner. A
                    // null chat or data becomes an empty string through orEmpty, which hides it.
                    if (!chat?.data?.optString("favorite_owner").orEmpty().isBlank()) {
                        MenuAction(Icons.Rounded.Folder, "Переместить в категорию") { moveFavorite.value = true }
                    }
                    // Whether editing is allowed depends on the current user in state as well as
                    // on the message itself.
                    if (canEditMessage(state.value.me, message)) {
                        MenuAction(Icons.Rounded.Edit, "Редактировать") {
                            model.edit(message)
                            onDismiss()
                        }
                    }
                    // Only the label follows the message's pinned flag. Both cases send the same
                    // "pin" action.
                    MenuAction(
                        icon = Icons.Rounded.PushPin,
                        title = if (message.optBoolean("pinned")) "Открепить" else "Закрепить",
                    ) {
                        model.messageAction(message, "pin")
                        onDismiss()
                    }
                    if (canDeleteMessage(state.value.me, message)) {
                        // This only raises the delete flag. The actual deletion is up to whatever
                        // observes that state.
                        MenuAction(Icons.Rounded.DeleteOutline, "Удалить сообщение", destructive = true) { delete.value = true }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
