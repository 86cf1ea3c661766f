/*
 * Calls model.older() while a scroll is in progress near the top of the list.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.FlowCollector

internal class OlderMessagesCollector(
    private val model: EliModel,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (firstVisible, scrolling) = value
        // Only index 0 or 1 during an active scroll triggers the call. Idle states are ignored.
        if (scrolling && firstVisible <= 1) model.older()
    }
}
