/*
 * Turns changes in the list's first visible index and scroll activity into pairs for
 * OlderMessagesCollector.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

internal suspend fun watchFirstVisible(list: LazyListState, model: EliModel) {
    snapshotFlow { list.firstVisibleItemIndex to list.isScrollInProgress }
        .collect(OlderMessagesCollector(model))
}
