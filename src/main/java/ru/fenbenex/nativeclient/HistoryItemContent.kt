/*
 * Builds the per-index renderer for history messages. It casts the item to a JSONObject and marks
 * it as mine when sender_id matches the current user's id. It then hands MessageBubble the click
 * handlers built from the dismiss, action and file callbacks.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * When there is no current user, mine is false. The message click handler is rebuilt whenever the
 * message changes.
 */
fun HistoryItemContent(
    items: List<*>,
    model: EliModel,
    onDismiss: () -> Unit,
    onAction: (JSONObject) -> Unit,
    onFile: (JSONObject) -> Unit,
    state: State<*>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val message = items[index] as JSONObject
    val me = historyDialogState(state).me
    val mine = message.optString("sender_id") == me?.optString("id")
    val onClick = remember(onDismiss, onAction, message) { HistoryMessageAction(onDismiss, onAction, message) }
    val onFileClick = remember(onDismiss, onFile) { HistoryMessageFileAction(onDismiss, onFile) }
    MessageBubble(message, mine, model, onClick, onFileClick)
}
