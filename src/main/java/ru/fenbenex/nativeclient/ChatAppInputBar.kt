/*
 * Renders the chat composer from an AppState snapshot and routes user actions either into EliModel
 * or into the callbacks and flags supplied by the caller. Text edits go straight to
 * model.updateDraft, while the emoji and attachment buttons only set the shared MutableState flags
 * that the caller reads to open its panels. One round primary button changes meaning with state:
 * it cancels an upload, stops recording, uploads attachments, sends text or starts voice
 * recording, and a separate priority order picks its glyph. Input is locked while an upload runs
 * or a send is pending.
 */
package ru.fenbenex.nativeclient

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.SentimentSatisfiedAlt
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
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

/**
 * Bottom input bar of [ChatApp]: pending attachments preview above a row with the
 * emoji button, the draft text field, attachment / video-note buttons and the
 * send / voice button.
 */
@Composable
internal fun ChatAppInputBar(
    state: AppState,
    model: EliModel,
    recording: Boolean,
    onVideoNote: () -> Unit,
    onVoice: () -> Unit,
    // Panel visibility flags owned by [ChatApp].
    showEmojis: MutableState<Boolean>,
    showAttachments: MutableState<Boolean>,
) {
    // Column wrapper: attachment preview strip on top, composer row below.
    Column {
        PendingAttachmentsPreview(state, model)
        // Composer row: emoji button, text field, attachment buttons, send button.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            EliIcon(Icons.Rounded.SentimentSatisfiedAlt, "Эмодзи", { showEmojis.value = true })
            // Editing is blocked while uploadPercent is non-null or a send is in flight;
            // disabledTextColor is set to onSurface so the locked draft stays fully readable
            // instead of fading.
            TextField(
                value = state.draft,
                onValueChange = model::updateDraft,
                modifier = Modifier.weight(1f),
                enabled = state.uploadPercent == null && !state.sending,
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { Text("Сообщение…") },
                maxLines = 5,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    cursorColor = eliBlue,
                    disabledPlaceholderColor = eliMuted,
                ),
            )
            // Attachment + video-note buttons (only when draft is empty).
            if (state.draft.isBlank()) {
                // Beyond the blank-draft check, these buttons are also disabled during recording,
                // so a new attachment or video note cannot start mid-recording; a whitespace-only
                // draft still counts as blank and keeps them visible.
                IconButton(
                    onClick = { showAttachments.value = true },
                    enabled = state.uploadPercent == null && !state.sending && !recording,
                ) { Text("📎", style = MaterialTheme.typography.titleMedium) }
                IconButton(
                    onClick = onVideoNote,
                    enabled = state.uploadPercent == null && !state.sending && !recording,
                ) { Text("🎥", style = MaterialTheme.typography.titleMedium) }
            }
            // The error colour marks the recording state, telling the user that the next tap stops
            // recording rather than sending.
            val badgeColor = if (recording) {
                MaterialTheme.colorScheme.error
            } else {
                eliBlue
            }
            // Click priority is upload, then recording, then attachments, then draft, then voice.
            // For example, with draft "hi" and one attachment, a tap calls submitAttachments and
            // leaves the text unsent. The button stays enabled during an upload so the same tap
            // can cancel it.
            FilledIconButton(
                onClick = {
                    if (state.uploadPercent != null) {
                        model.cancelUpload()
                    } else if (recording) {
                        onVoice()
                    } else when {
                        state.attachments.isNotEmpty() -> model.submitAttachments()
                        state.draft.isNotBlank() -> model.send()
                        else -> onVoice()
                    }
                },
                enabled = !state.sending,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = badgeColor,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                modifier = Modifier
                    .padding(end = 6.dp, top = 6.dp, bottom = 6.dp)
                    .size(42.dp),
            ) {
                // The integers are only keys for the Crossfade animation, and each value must
                // match a branch in the when below. For example, uploadPercent 40 with attachments
                // pending gives 3, the spinner. Recording is checked after attachments and draft
                // here, but before them in onClick.
                Crossfade(
                    targetState = when {
                        state.uploadPercent != null -> 3
                        state.attachments.isNotEmpty() -> 2
                        state.draft.isNotBlank() -> 1
                        recording -> 4
                        else -> 0
                    },
                    animationSpec = tween(durationMillis = 200),
                    label = "sendGlyph",
                ) { glyphKind ->
                    when (glyphKind) {
                        // No progress value is passed, so the spinner is indeterminate and does
                        // not show uploadPercent.
                        3 -> CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        2 -> Icon(
                            Icons.Rounded.Upload,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                        1 -> Icon(
                            Icons.Rounded.Send,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                        // A stop glyph drawn as text marks the recording state; it is reached only
                        // when there are no attachments, no upload and a blank draft.
                        4 -> Text(
                            "⏹",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        else -> Icon(
                            Icons.Rounded.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }
    }
}
