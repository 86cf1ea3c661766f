/*
 * Builds the chat composer: a preview of pending attachments sits above a row holding an emoji
 * button, a multi-line text field, attach and video-note buttons, and one filled action button.
 * Every visible or enabled choice is recomputed from AppState and the recording flag on each
 * recomposition. Text edits, sends and upload cancels go to EliModel. The emoji and attachment
 * pickers open only by setting the caller's MutableState flags to true. Recording is started and
 * stopped through the caller's onVoice and onVideoNote callbacks, so this row only reflects the
 * recording state it is given.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.SentimentSatisfiedAlt
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun ChatInputRow(
    state: AppState,
    model: EliModel,
    recording: Boolean,
    onVideoNote: () -> Unit,
    onVoice: () -> Unit,
    emojis: MutableState<Boolean>,
    attachments: MutableState<Boolean>,
) {
    Column {
        PendingAttachmentsPreview(state, model)

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only sets the flag to true; nothing here resets it, so closing the emoji picker is
            // up to whoever reads emojis.
            EliIcon(Icons.Rounded.SentimentSatisfiedAlt, "Эмодзи", { emojis.value = true })
            // Each keystroke goes to model.draft. The field is disabled while an upload is in
            // progress or a send is running, and the disabled text colour is set to onSurface so
            // the frozen draft stays readable.
            TextField(
                value = state.draft,
                onValueChange = model::draft,
                placeholder = {
                    Text(
                        "Написать сообщение...",
                        maxLines = 1,
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = state.uploadPercent == null && !state.sending,
                textStyle = MaterialTheme.typography.bodyLarge,
                maxLines = 5,
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    cursorColor = EliBlue,
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledPlaceholderColor = EliMuted,
                ),
            )
            // These two buttons exist only while the draft is blank or whitespace; once text
            // appears they are removed, and the weighted field takes the freed width. They are
            // also disabled during recording, uploads and sends.
            if (state.draft.isBlank()) {
                IconButton(
                    onClick = { attachments.value = true },
                    enabled = state.uploadPercent == null && !state.sending && !recording,
                ) {
                    Icon(Icons.Rounded.AttachFile, "Вложение")
                }
                IconButton(
                    onClick = onVideoNote,
                    enabled = state.uploadPercent == null && !state.sending && !recording,
                ) {
                    Icon(Icons.Rounded.CameraAlt, "Видеосообщение")
                }
            }
            // One button: cancels an upload, sends, or starts/stops a voice recording
            FilledIconButton(
                onClick = {
                    when {
                        // The branch order sets priority. A running upload is cancelled first, and
                        // an active recording is stopped next. Pending attachments come before
                        // text, so with both a draft and attachments, submitAttachments is called
                        // rather than send. A blank draft with nothing pending starts a voice
                        // recording.
                        state.uploadPercent != null -> model.cancelUpload()
                        recording -> onVoice()
                        state.attachments.isNotEmpty() -> model.submitAttachments()
                        state.draft.isNotBlank() -> model.send()
                        else -> onVoice()
                    }
                },
                modifier = Modifier.padding(start = 0.dp, top = 6.dp, end = 6.dp, bottom = 6.dp).size(42.dp),
                enabled = !state.sending,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = if (recording) MaterialTheme.colorScheme.error else EliBlue,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                // This content follows a similar order to the click handler. For example,
                // uploadPercent = 42 shows "42%". While sending with attachments it shows a fixed
                // "100%", and a plain text send shows a spinner. Clicks are disabled for as long
                // as sending is true.
                when {
                    state.uploadPercent != null -> Text("${state.uploadPercent}%", style = MaterialTheme.typography.labelSmall)
                    state.sending && state.attachments.isNotEmpty() -> Text("100%", style = MaterialTheme.typography.labelSmall)
                    state.sending -> CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    else -> Icon(
                        when {
                            // Mic appears exactly when the click would fall through to the last
                            // onVoice branch: draft blank, no attachments and not recording. Any
                            // other idle state shows Send.
                            recording -> Icons.Rounded.Stop
                            state.draft.isBlank() && state.attachments.isEmpty() -> Icons.Rounded.Mic
                            else -> Icons.Rounded.Send
                        },
                        contentDescription = when {
                            recording -> "Завершить запись"
                            state.draft.isBlank() && state.attachments.isEmpty() -> "Записать голосовое"
                            else -> "Отправить"
                        },
                    )
                }
            }
        }
    }
}
