/*
 * Renders the chat composer from an AppState snapshot and routes user actions either into EliModel
 * or into the callbacks and flags supplied by the caller. Text edits go straight to
 * model.draft, while the emoji and attachment buttons only set the shared MutableState flags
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FiberManualRecord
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Bottom input bar of [ChatApp]: pending attachments preview above a row with the
 * emoji button, the draft text field, attachment / video-note buttons and the
 * send / voice button.
 */
@Composable
internal fun ChatAppComposerContent(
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
                onValueChange = model::draft,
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

/*
 * Builds the bottom input area of the chat screen as one vertical column: a writing-assist bar, an
 * optional banner for the message being edited or replied to, an optional recording indicator, and
 * the rounded composer surface. Everything shown is read from the AppState passed in, while user
 * actions go to EliModel or to the onVideoNote and onVoice callbacks. The emojis and attachments
 * flags are not read here; they are handed through to ChatAppComposerContent, so the caller keeps
 * ownership of those toggles.
 */
@Composable
fun ChatAppInputBar(
    showChatListPane: Boolean,
    timelineGutter: Dp,
    state: AppState,
    model: EliModel,
    recording: Boolean,
    contactNames: ContactNameDirectory,
    motionAllowed: Boolean,
    dark: State<Boolean>,
    onVideoNote: () -> Unit,
    onVoice: () -> Unit,
    emojis: MutableState<Boolean>,
    attachments: MutableState<Boolean>
) {
    Column(
        Modifier
            .navigationBarsPadding()
            .padding(
                horizontal = if (showChatListPane) timelineGutter else 10.dp,
                vertical = 8.dp
            )
    ) {
        WritingAssistBar(state, model)
        // The message being edited takes precedence over the one being replied to
        val editing = state.editing ?: state.reply
        if (editing != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label is chosen again from state.editing, because the editing value above
                // may hold either the edited or the replied-to message; only the reply label
                // includes the author name looked up through contactNames.
                ReplyPreview(
                    editing,
                    model,
                    Modifier.weight(1f),
                    if (state.editing != null) "Редактирование" else "Ответ: ${contactNames.author(editing)}"
                )
                EliIcon(
                    Icons.Rounded.Close,
                    if (state.editing != null) "Отменить редактирование" else "Отменить ответ",
                    remember(model) { model::cancelCompose })
            }
        }
        if (recording) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Rounded.FiberManualRecord,
                    null,
                    Modifier.size(12.dp),
                    MaterialTheme.colorScheme.error
                )
                Text(
                    "Запись голосового сообщения",
                    Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The upload outline shows while a percentage is reported or while a send with
            // attachments is under way. For example, uploadPercent null, sending true and one
            // attachment still gives uploading true.
            val uploading =
                state.uploadPercent != null || (state.sending && state.attachments.isNotEmpty())
            val composerShape = RoundedCornerShape(25.dp)
            // composerShape is shared by the Surface and the neon outline so both follow the same
            // 25.dp corners. uploadPerimeter takes the dark and motionAllowed values instead of a
            // shape.
            Surface(
                Modifier
                    .weight(1f)
                    .then(
                        if (uploading) Modifier.uploadPerimeter(
                            dark.value,
                            motionAllowed
                        ) else Modifier.neonOutline(shape = composerShape, strength = .5f)
                    ),
                shape = composerShape,
                color = eliPanel
            ) {
                ChatAppComposerContent(
                    state,
                    model,
                    recording,
                    onVideoNote,
                    onVoice,
                    emojis,
                    attachments
                )
            }
        }
    }
}
