/*
 * Shares two flags with watchViewportEnd. While adjustingViewport is set, the end of a scroll is
 * treated as programmatic and leaves anchorBottom unchanged.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/** По окончании прокрутки пользователем запоминает, прижат ли список к низу. */
internal suspend fun watchScrollInProgress(
    list: LazyListState,
    adjustingViewport: MutableState<Boolean>,
    anchorBottom: MutableState<Boolean>,
) {
    snapshotFlow { list.isScrollInProgress }
        .collect {
            if (it) return@collect
            // A viewport adjustment scroll has just ended, so the flag is cleared and the previous
            // anchor is kept.
            if (adjustingViewport.value) {
                adjustingViewport.value = false
                return@collect
            }
            // The list counts as anchored when nothing remains below the visible items.
            anchorBottom.value = !list.canScrollForward
        }
}
