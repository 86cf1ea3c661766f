/*
 * Creates a poll in the open chat: the question with an optional photo, two to ten options, the
 * multiple-choice and anonymous switches and a preview drawn by the chat's own poll card. The
 * photo is uploaded when it is picked; "Завершить опрос" sends the poll as a message.
 */
package ru.fenbenex.nativeclient

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the whole form in remembered state and rebuilds the poll object from it on every
 * recomposition, so the preview and the send button always use the current values.
 */
@Composable
fun PollDialog(model: EliModel, onDismiss: () -> Unit) {
    val state = model.state.collectAsStateWithLifecycle()
    val question = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Starts with two blank options; the add and remove buttons below keep the count between two
    // and ten.
    val options = remember { mutableStateListOf("", "") }
    val multiple = remember { mutableStateOf(false) }
    val anonymous = remember { mutableStateOf(true) }
    // The uploaded file's "file" object from mediaUpload; while it is null, json leaves the
    // "image" key out of the poll.
    val image = remember { mutableStateOf<JSONObject?>(null) }
    val preview = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Kept for the life of the dialog, so a repeated tap after a lost answer sends the same poll.
    val clientMessageId = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // Runs a request with the dialog busy; a failure is shown under the question.
    fun run(block: suspend () -> Unit) {
        // Busy is set and the old error cleared before launching, so the buttons are disabled for
        // the whole request.
        busy.value = true; setPollError(error, "")
        scope.launch {
            // Cancellation is rethrown so that the dialog's scope ending is not shown as an error;
            // finally clears busy after success and failure alike.
            try { block() } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { setPollError(error, userFacingError(cause)) } finally { busy.value = false }
        }
    }
    // A cancelled pick gives a null uri and changes nothing; a picked photo is uploaded at once
    // through run.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { run { image.value = model.mediaUpload(it).getJSONObject("file") } }
    }
    // Trims the options and drops blank ones, so ["Да", "  ", " Нет "] becomes ["Да", "Нет"] and
    // already counts as the two options the send button needs.
    val filled = options.map(String::trim).filter(String::isNotBlank)
    val poll = json("question" to question.value.trim(), "multiple" to multiple.value, "anonymous" to anonymous.value, "image" to image.value)
        .put("options", JSONArray(filled.map { json("text" to it) }))
    FullPage("Новый опрос", onDismiss) { pad ->
        Column(Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The question is cut to 300 characters as it is typed; each option is cut to 100.
            NativeField("Вопрос", question.value) { setPollQuestion(question, it.take(300)) }
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (image.value == null) TextButton({ picker.launch("image/*") }, enabled = !busy.value, content = addQuestionPhotoLabel)
            else TextButton({ image.value = null }, enabled = !busy.value, content = removeQuestionPhotoLabel)
            options.forEachIndexed { index, option -> NativeField("Вариант ${index + 1}", option) { options[index] = it.take(100) } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ options.add("") }, enabled = options.size < 10, content = addOptionLabel)
                // Always removes the last field, even when it holds text.
                TextButton({ options.removeAt(options.lastIndex) }, enabled = options.size > 2, content = removeLastOptionLabel)
            }
            SwitchRow("Несколько ответов", "", multiple.value) { multiple.value = it }
            SwitchRow("Анонимный опрос", "", anonymous.value) { anonymous.value = it }
            TextButton({ preview.value = !preview.value }) { RichPollComposerTextButtonLabel(preview) }
            // The preview numbers the filled options from 1, so two options get ids "1" and "2" in
            // their typed order.
            if (preview.value) RichPollCardBody(
                poll, filled.mapIndexed { index, text -> json("id" to "${index + 1}", "text" to text) }, true, false, model, JSONObject(),
                remember { mutableStateOf(emptySet()) }, emptySet(), 0, scope, false, state.value.me?.optString("id").orEmpty(), remember { mutableStateOf(emptyList()) }, state,
            )
            Button(
                onClick = {
                    val chat = state.value.chat ?: return@Button
                    run {
                        // An empty text with the poll attached; the client_message_id is the same
                        // on every tap.
                        model.api.request("/send_message", chat.sendBody().put("text", "").put("poll", poll).put("client_message_id", clientMessageId))
                        model.refresh()
                        // Reached only when both the request and the refresh succeed; otherwise
                        // the dialog stays open and shows the error.
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && question.value.isNotBlank() && filled.size >= 2,
                content = finishPollLabel,
            )
        }
    }
}
