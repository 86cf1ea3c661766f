/*
 * Renders the chat history as a lazy list: one edge item fed by the loading and has-more flags,
 * then one row per timeline entry, which is either a centered day label or a message bubble.
 * Selection state is shared through MutableState values. An empty selectedMessages set means
 * normal mode, where a long press sets action and a file tap sets selectedFile. A non-empty set
 * means selection mode, where every gesture toggles the message's id. The whole list stays fully
 * transparent until historyReady becomes true, though it is still laid out and scrollable.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun HistoryListContent(
    scrollEffect: NestedScrollConnection,
    historyReady: MutableState<Boolean>,
    list: LazyListState,
    timelineGutter: Dp,
    state: AppState,
    timeline: List<HistoryTimelineRow>,
    model: EliModel,
    selectedMessages: MutableState<Set<String>>,
    action: MutableState<JSONObject?>,
    selectedFile: MutableState<JSONObject?>,
) {
    LazyColumn(
      modifier = Modifier.fillMaxSize()
          .nestedScroll(scrollEffect)
          // Kept invisible until the history has been loaded
          .graphicsLayer { alpha = if (historyReady.value) 1f else 0f },
      state = list,
      contentPadding = PaddingValues(
          horizontal = timelineGutter,
          vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // The fixed key keeps the edge item stable and always first, so timeline rows start at list
      // index 1.
      item(key = "history-edge", contentType = "edge") {
        historyLoadingEdge(state.historyLoading, state.historyHasMore)
      }
      // Keys come from row.key, so they must be unique across the timeline. contentType lets
      // Compose reuse composition only between rows of the same kind.
      items(timeline, key = {
                  it.key
              }, contentType = {
                  if (it.message == null) "day" else "message"
              }) { row ->
        val message = row.message
        if (message == null) {
          val dayLabel = row.dayLabel
          // A row with neither a message nor a day label draws nothing but still takes an item
          // slot and its 6.dp spacing.
          if (dayLabel != null) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .padding(
                        top = 12.dp,
                        bottom = 10.dp),
                contentAlignment = Alignment.Center) {
              Surface(shape = RoundedCornerShape(16.dp),
                  color = getEliPanel().copy(alpha = 0.95f)) {
                Text(
                    text = dayLabel,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
              }
            }
          }
        } else {
          // getString throws if the message has no "id", so every message row needs one.
          val id = message.getString("id")
          // When state.me is null the right side is null, which a String never equals, so every
          // message counts as not from me.
          val fromMe = message.optString("sender_id") == state.me?.optString("id")
          MessageBubble(message = message,
              fromMe = fromMe,
              model = model,
              onLongPress = {
                if (selectedMessages.value.isEmpty()) {
                  // Outside selection mode a long press publishes the message as the pending
                  // action rather than starting a selection.
                  action.value = message
                } else {
                  // The id is toggled: with {a} selected, a long press on b gives {a, b}, and one
                  // on a gives {}, which ends selection mode.
                  selectedMessages.value =
                      if (id in selectedMessages.value) selectedMessages.value - id else selectedMessages.value + id
                }
              },
              onSelect = { file: JSONObject ->
                if (selectedMessages.value.isEmpty()) {
                  // A file tap opens the file only when nothing is selected; otherwise it acts
                  // like a selection toggle.
                  selectedFile.value = file
                } else {
                  selectedMessages.value =
                      if (id in selectedMessages.value) selectedMessages.value - id else selectedMessages.value + id
                }
              },
              onToggleSelected = {
                selectedMessages.value =
                    if (id in selectedMessages.value) selectedMessages.value - id else selectedMessages.value + id
              },
              selectionMode = !selectedMessages.value.isEmpty(),
              selected = selectedMessages.value.contains(id),
              highlighted = id == state.jumpMessageId)
        }
      }
    }
}
