/*
 * Passes each signaling event to the engine's handler. Accept, offer, answer and restart events
 * run as one engine operation, and each new one cancels the previous. That operation gets a
 * 20-second limit. All other events are handled inline, and any error other than a cancellation
 * fails the call.
 */
package ru.fenbenex.nativeclient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

internal class CallEngineCollector(private val engine: CallEngine, private val launchScope: CoroutineScope) : FlowCollector<JSONObject> {
  override suspend fun emit(event: JSONObject) {
    if (
      event.optString("type") in
        setOf(
          "call_accepted",
          "webrtc_offer",
          "webrtc_answer",
          "webrtc_restart_request",
        )
    ) {
      engine.operation?.cancel()
      val id = engine.state.value.id
      engine.operation =
        engine.scope.launch {
          runCatching { withTimeout(20_000) { engine.handle(event) } }
            .onFailure {
              // Timeouts fail the call even though they are cancellations. The id captured before
              // launch stops a late failure from ending a newer call.
              if ((it !is CancellationException || it is TimeoutCancellationException) && engine.state.value.id == id) {
                engine.fail(engine.callFailure(it))
              }
            }
        }
      return@emit
    }
    runCatching { engine.handle(event) }
        .onFailure { if (it !is CancellationException) engine.fail(engine.callFailure(it)) }
  }
}
