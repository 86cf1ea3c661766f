/*
 * Keeps an anchored list's bottom visible when the viewport end moves up. It flags its own scroll
 * so that watchScrollInProgress ignores it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/** Сдвигает список на величину сжатия области просмотра, пока он прижат к низу. */
internal suspend fun watchViewportEnd(
    list: LazyListState,
    anchorBottom: MutableState<Boolean>,
    adjustingViewport: MutableState<Boolean>,
) {
    // Starting at 0 makes the first emission yield a negative difference, so no scroll happens for
    // it.
    var previousEnd = 0
    snapshotFlow { list.layoutInfo.viewportEndOffset }
        .collect {
            // Example: the end moves from 1800 to 1200, so extra is 600 and the list scrolls 600
            // px forward.
            val extra = previousEnd - it
            previousEnd = it
            if (extra <= 0 || !anchorBottom.value) return@collect
            adjustingViewport.value = true
            try {
                list.scroll { scrollByOffset(extra) }
            } finally {
                adjustingViewport.value = false
            }
        }
}
