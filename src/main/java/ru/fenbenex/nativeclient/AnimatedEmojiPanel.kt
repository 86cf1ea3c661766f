/*
 * The composer's emoji panel, opened by its emoji button: a tap on an animated emoji sends it to
 * the open chat. Below them the panel opens the sticker library, a new poll, a delayed send of the
 * draft and the list of delayed actions; each of those takes the panel's place until it closes.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both opt-ins are needed here because ModalBottomSheet is experimental in Material 3 and FlowRow
 * is experimental in foundation layout.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AnimatedEmojiPanel(model: EliModel, onDismiss: () -> Unit) {
    // Uses plain remember rather than rememberSaveable, so each time the caller puts the panel
    // back into composition it starts on the sheet again. The empty start value matches no named
    // page and falls to the else branch.
    var page by remember { mutableStateOf("") }
    // Every page gets the caller's onDismiss directly, so closing a page closes the whole panel
    // instead of going back to the sheet. Nothing here sets page back to "".
    when (page) {
        "stickers" -> StickersDialog(model, onDismiss)
        "poll" -> PollDialog(model, onDismiss)
        "send" -> WorkspaceTimeDialog(model, "send", onDismiss = onDismiss)
        "jobs" -> WorkspacePage(model, onDismiss)
        else -> ModalBottomSheet(onDismissRequest = onDismiss, containerColor = eliPanel) {
            Column(Modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Tapping an emoji calls sendAnimatedEmoji first and onDismiss second, so the
                    // send is started before the caller drops the panel.
                    animatedEmojiCatalog.forEach { emoji ->
                        Text(emoji.emoji, Modifier.semantics { contentDescription = emoji.name }.clickable { model.sendAnimatedEmoji(emoji); onDismiss() }.padding(4.dp), fontSize = 32.sp)
                    }
                }
                // The four page buttons sit in one horizontally scrolling row instead of wrapping,
                // so they stay on one line on narrow screens.
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton({ page = "stickers" }) { StickersLabel() }
                    TextButton({ page = "poll" }) { Icon(Icons.Rounded.Poll, null); Text("Опрос") }
                    TextButton({ page = "send" }) { Icon(Icons.Rounded.Schedule, null); Text("Отложить") }
                    // Unlike the poll and delayed-send buttons, this one has no icon.
                    TextButton({ page = "jobs" }) { Text("Отложенные действия") }
                }
            }
        }
    }
}
