/*
 * Builds the bottom input area of the chat screen as one vertical column: a writing-assist bar, an
 * optional banner for the message being edited or replied to, an optional recording indicator, and
 * the rounded composer surface. Everything shown is read from the AppState passed in, while user
 * actions go to EliModel or to the onVideoNote and onVoice callbacks. The emojis and attachments
 * flags are not read here; they are handed through to ChatAppComposerContent, so the caller keeps
 * ownership of those toggles.
 */
package ru.fenbenex.nativeclient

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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
                    remember(model) { model::cancelReplyOrEdit })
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
                        ) else Modifier.neonOutline(shape = composerShape, width = .5f)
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
