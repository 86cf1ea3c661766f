/*
 * Turns the list's scroll position and the history loading flags into one prefetch decision, and
 * hands each decision to a collector that acts on the model.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

suspend fun runHistoryPrefetch(
    list: LazyListState,
    liveState: State<AppState>,
    historyReady: MutableState<Boolean>,
    model: EliModel
) {
    // The block re-runs whenever any state it reads changes, and it emits only when its result
    // differs; collect suspends until cancelled.
    snapshotFlow {
        shouldPrefetchHistory(
            list.firstVisibleItemIndex,
            liveState.value.hasMore,
            liveState.value.olderLoading,
            historyReady.value && !liveState.value.chatLoading,
            liveState.value.olderError.isNotBlank()
        )
    }.collect(OlderHistoryCollector(model))
}
