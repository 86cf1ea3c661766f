/*
 * Scrolls the chat list to its end after history changes, keeping the previous last key and a
 * ready flag in caller-owned state between calls.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollChatHistory(
    state: AppState,
    list: LazyListState,
    last: String?,
    timeline: List<HistoryTimelineRow>,
    previousLast: MutableState<String?>,
    historyReady: MutableState<Boolean>,
) {
    // While loading, clearing the previous key makes the next loaded history count as a first
    // load.
    if (state.chatLoading) {
        previousLast.value = null
        historyReady.value = false
        return
    }
    val lastVisible = list.layoutInfo.visibleItemsInfo.lastOrNull()
    // Following means the last visible index is within three of the end, e.g. index 47 of 50
    // items; nothing laid out also counts.
    val shouldFollow = lastVisible == null || lastVisible.index >= list.layoutInfo.totalItemsCount - 3
    val mineLast = state.messages.lastOrNull()?.optString("sender_id") == state.me?.optString("id")
    if (last != null && !state.historyFocus && state.jumpMessageId.isBlank()) {
        val target = timeline.lastIndex + 1
        // First load jumps straight to the end; later updates animate only when following or sent by us.
        if (previousLast.value == null) {
            list.scrollToItem(target, 0)
        } else if (shouldFollow || mineLast) {
            list.animateScrollToItem(target, 0)
        }
    }
    previousLast.value = last
    historyReady.value = true
}
