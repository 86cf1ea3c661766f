/*
 * Scrolls to the message named by the pending jump id, then clears that jump after a pause.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

private suspend fun scrollToJumpedMessage(state: AppState, listState: LazyListState, model: EliModel) {
    val id = state.jumpMessageId.ifBlank { return }
    // A blank or unknown id returns early, without clearing the jump.
    val index = state.messages.indexOfFirst { it.optString("id") == id }.takeIf { it >= 0 } ?: return
    // With hasMore set, the target shifts by one: message 4 scrolls to list item 5.
    listState.animateScrollToItem(index + if (state.hasMore) 1 else 0)
    delay(1800)
    model.clearJump(id)
}
