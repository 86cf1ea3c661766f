/*
 * Records whether the list rests at its end each time a scroll stops.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ViewportAnchorCollector(
    private val list: LazyListState,
    private val adjustingViewport: MutableState<Boolean>,
    private val anchorBottom: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Scrolls flagged as viewport adjustments are ignored so they do not overwrite the anchor.
        if (!value && !adjustingViewport.value) anchorBottom.value = !list.canScrollForward
    }
}
