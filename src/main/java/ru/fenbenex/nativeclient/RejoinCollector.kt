/*
 * Rejoins the call when the flow emits true, but only while a call is active and has a server id.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.FlowCollector

private class RejoinCollector(
    private val engine: GroupCallEngine,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && engine.state.value.active && engine.state.value.id.isNotBlank()) {
            engine.rejoin()
        }
    }
}
