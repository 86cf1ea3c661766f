/*
 * Stops engine sounds whenever the emitted intercom options have sounds disabled; enabling them
 * does nothing here.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.FlowCollector

private class SoundsFlowCollector(
    private val engine: GroupCallEngine,
) : FlowCollector<IntercomOptions> {
    override suspend fun emit(value: IntercomOptions) {
        if (!value.sounds) engine.sounds.stop()
    }
}
