/*
 * Handles the "end" and "reject" actions from call notifications on the application scope, using
 * goAsync so the broadcast stays alive until the work is done. A reject records the call as
 * declined, clears its notification and connects signalling. Once connected, it sends call_reject
 * and ends the call locally. Any exception is swallowed. If signalling does not connect within ten
 * seconds, call_reject is not sent but the call is still ended locally.
 */
package ru.fenbenex.nativeclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        val application = context.applicationContext as EliApplication
        application.scope.launch {
            try {
                when (intent.action) {
                    "end" -> {
                        // Leaves the group call if one is active, otherwise ends the call through
                        // calls.
                        if (application.groupCalls.state.value.active) application.groupCalls.leave() else application.calls.end()
                    }
                    "reject" -> {
                        val callId = intent.getStringExtra("call_id").orEmpty()
                        application.callHistory.finish(application.vault.get("logged_in_user").orEmpty(), callId, "declined")
                        Notifications.cancelIncoming(context, callId)
                        application.signal.connect()
                        // Wait until the signalling socket is up before sending the rejection
                        val connected = withTimeoutOrNull(10_000) { application.signal.connected.first { it } } != null
                        if (connected) application.signal.send(json("type" to "call_reject", "call_id" to intent.getStringExtra("call_id")))
                        application.calls.remoteEnd(intent.getStringExtra("call_id").orEmpty())
                        // Disconnects only when the app is hidden and neither kind of call is
                        // active.
                        if (!application.visible && !application.calls.state.value.active && !application.groupCalls.state.value.active) application.signal.disconnect()
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Runs even after a timeout or failure, so the pending broadcast is always
                // finished.
                pending.finish()
            }
        }
    }
}
