/*
 * Forwards call_group_ signalling messages to the engine, each limited to 15 seconds; failures
 * become user-visible status text instead of ending collection.
 */
package ru.fenbenex.nativeclient

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

private class CallGroupEventCollector(
    private val engine: GroupCallEngine,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        val type = value.optString("type")
        if (!type.startsWith("call_group_")) return
        try {
            withTimeout(15_000) { engine.handle(value) }
        } catch (_: TimeoutCancellationException) {
            engine.mutable.value = engine.state.value.copy(status = "Восстанавливаем сигнализацию…")
            engine.networkChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors that arrive after the call has ended are dropped silently.
            if (engine.state.value.active) {
                engine.mutable.value = engine.state.value.copy(status = "Не удалось соединиться: ${userFacingError(e)}")
            }
        }
    }
}
