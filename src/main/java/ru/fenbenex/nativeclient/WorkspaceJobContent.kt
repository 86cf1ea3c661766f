/*
 * Renders one scheduled job, held as a JSONObject, as a card showing a title chosen by its kind,
 * its text, its formatted time and a status label, plus buttons that depend on that status.
 * Pending or failed jobs can be edited, by putting the job into the shared editing state, or
 * cancelled through the model. Ready jobs can open their target chat or be marked complete.
 * Suspending model calls run in the given scope, and their exceptions are written into the shared
 * error state instead of propagating.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

private class WorkspaceJobContent(
    private val job: JSONObject,
    private val scope: CoroutineScope,
    private val model: EliModel,
    private val editing: MutableState<JSONObject?>,
    private val error: MutableState<String>,
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (job.optString("kind") == "send") "Отправка сообщения" else "Напоминание", style = MaterialTheme.typography.titleMedium)
            Text(job.optString("text"))
            // optDouble yields NaN when "at" is missing, so formatDate receives NaN in that case.
            Text(formatDate(job.optDouble("at")), color = EliMuted)
            val status = job.optString("status")
            // Any status not listed, including a missing one that optString turns into an empty
            // string, falls to the last branch and is labelled cancelled; an error status shows
            // the job's own error text, with a fixed fallback.
            Text(
                when (status) {
                    "pending" -> "Ожидает"
                    "sent" -> "Отправлено"
                    "done" -> "Выполнено"
                    "ready" -> "Пора"
                    "error" -> job.optString("error", "Ошибка")
                    else -> "Отменено"
                }
            )
            if (status in listOf("pending", "error")) {
                Row {
                    // Editing only stores the job in shared state; code observing that state is
                    // what opens an editor.
                    TextButton({ editing.value = job }) { Text("Изменить") }
                    TextButton({
                        scope.launch {
                            try {
                                model.cancelJob(job.optString("id"))
                            } catch (error: Exception) {
                                // The qualified this is required because the catch parameter, also
                                // named error, shadows the field; a null exception message is
                                // replaced by a fixed fallback.
                                this@WorkspaceJobContent.error.value = error.message ?: "Задача не выполнена"
                            }
                        }
                    }) { Text("Отменить") }
                }
            }
            if (status == "ready") {
                Row {
                    TextButton({
                        val target = job.optJSONObject("target") ?: JSONObject()
                        // A target with a group_id points at a group chat, otherwise at a direct recipient.
                        val chatId = target.optString("group_id").ifBlank { target.optString("recipient_id") }
                        // Both the id and the group flag must match, so a group and a direct chat
                        // sharing an id are not confused; e.g. target {"recipient_id":"u7"} gives
                        // chatId "u7" and matches only a non-group chat "u7". If nothing matches,
                        // nothing happens and onDismiss is not called.
                        model.state.value.chats.firstOrNull { chat -> chat.id == chatId && chat.group == target.optString("group_id").isNotBlank() }?.let { chat ->
                            model.open(chat)
                            // The jump is requested only after the chat is opened, and the dialog
                            // is dismissed last.
                            model.jumpToMessage(job.optString("message_id"))
                            onDismiss()
                        }
                    }) { Text("Открыть") }
                    TextButton({
                        scope.launch {
                            try {
                                // Completion uses the same error handling as cancellation.
                                model.completeJob(job.optString("id"))
                            } catch (error: Exception) {
                                this@WorkspaceJobContent.error.value = error.message ?: "Задача не выполнена"
                            }
                        }
                    }) { Text("Готово") }
                }
            }
        }
    }
}
