/*
 * Asks the model for older history each time the collected flow emits true.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.FlowCollector

internal class OlderHistoryCollector(
    private val model: EliModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.older()
    }
}
