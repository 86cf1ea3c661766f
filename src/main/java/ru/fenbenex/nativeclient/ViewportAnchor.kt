/*
 * Watches the list's scrolling state and hands each change to a collector that keeps the bottom
 * anchor flag current; it suspends while collecting.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun watchViewportAnchor(
    list: LazyListState,
    adjustingViewport: MutableState<Boolean>,
    anchorBottom: MutableState<Boolean>,
) {
    snapshotFlow { list.isScrollInProgress }.collect(ViewportAnchorCollector(list, adjustingViewport, anchorBottom))
}
