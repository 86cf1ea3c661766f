/*
 * Builds a full-width lazy-list button that loads earlier history messages.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The button reads none of these states. All of them are passed through to historyDialogLoad
 * together with the model and chat.
 */
internal fun HistoryLoadButton(
    scope: CoroutineScope,
    model: EliModel,
    chat: Chat,
    busyState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    errorState: MutableState<String>,
    cursorState: MutableState<String>,
    messagesState: MutableState<List<JSONObject>>
): @Composable LazyItemScope.() -> Unit = {
    Button(
        onClick = {
            scope.launch {
                // Each click launches a separate coroutine in the given scope, so the click
                // handler returns without waiting for the load to finish.
                historyDialogLoad(model, chat, busyState, hasMoreState, errorState, cursorState, messagesState)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        content = { Text("Загрузить предыдущие сообщения") },
    )
}
