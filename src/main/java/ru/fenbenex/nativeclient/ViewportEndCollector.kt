/*
 * Compares each viewport end offset with the last one and, while anchored, scrolls to the final
 * item, flagging the adjustment so the anchor watcher ignores it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Keeps the list pinned to its bottom when the viewport height changes.
internal class ViewportEndCollector(
    private val previousViewport: Ref.IntRef,
    private val list: LazyListState,
    private val anchorBottom: MutableState<Boolean>,
    private val adjustingViewport: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A zero previous offset skips the first emission; user scrolls and empty lists are also
        // left alone.
        if (previousViewport.element > 0 && value != previousViewport.element && anchorBottom.value && !list.isScrollInProgress && list.layoutInfo.totalItemsCount > 0) {
            adjustingViewport.value = true
            try {
                list.scrollToItem(list.layoutInfo.totalItemsCount - 1, 0)
                val last = list.layoutInfo.visibleItemsInfo.lastOrNull()
                if (last != null) {
                    // Overhang of the last item past the visible end, e.g. offset 900, size 200,
                    // end 1000, no padding gives 100 pixels.
                    val delta = last.offset + last.size - (list.layoutInfo.viewportEndOffset - list.layoutInfo.afterContentPadding)
                    if (delta > 0) list.scroll { scrollBy(delta.toFloat()) }
                }
            } finally {
                adjustingViewport.value = false
            }
        }
        previousViewport.element = value
    }
}
