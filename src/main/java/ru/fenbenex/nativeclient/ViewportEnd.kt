/*
 * Starts collection of the viewport end offset, sharing one holder for the previous offset with
 * the collector.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref

internal suspend fun watchViewportEnd(
    list: LazyListState,
    anchorBottom: MutableState<Boolean>,
    adjustingViewport: MutableState<Boolean>,
) {
    // Starts at zero, so the first emission is only recorded.
    val previousViewport = Ref.IntRef()
    snapshotFlow { list.layoutInfo.viewportEndOffset }.collect(
        ViewportEndCollector(previousViewport, list, anchorBottom, adjustingViewport)
    )
}
