/*
 * The root's call effects. They decide when the call screen is shown, and they turn what
 * MainActivity.incoming stored from an incoming-call notification (pendingIncoming, explicitCall,
 * pendingAnswer) into engine actions once the call is known and the user is signed in.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun MainActivityCallEffects(activity: MainActivity, state: AppState, call: CallState, callVisible: MutableState<Boolean>) {
    val calls = activity.model.app.calls
    val signedIn = state.me != null && !state.pin
    // A call the user starts or answers opens the call screen and its end closes it; a call still
    // ringing in shows the banner instead.
    LaunchedEffect(call.active, call.phase == "incoming") { callVisible.value = call.active && call.phase != "incoming" }
    // A call that rang through a push while the app was closed is not known to the engine; the
    // notification's id is looked up on the server and presented. If it is no longer pending, its
    // ringing stops and the stored intent is dropped.
    LaunchedEffect(activity.pendingIncoming, signedIn) {
        val id = activity.pendingIncoming
        if (id.isBlank() || !signedIn) return@LaunchedEffect
        if (calls.state.value.id != id) runCatching { activity.model.api.request("/api/calls/incoming") }.getOrElse { return@LaunchedEffect }?.optJSONObject("call")
            ?.takeIf { it.optString("call_id") == id }
            ?.let { calls.presentIncoming(CallState(id = id, peer = it.optString("caller_id"), name = it.optString("caller_name"), video = it.optString("media") == "video", phase = "incoming")) }
        if (calls.state.value.id != id) { Notifications.cancelIncoming(activity, id); activity.explicitCall = ""; activity.pendingAnswer = "" }
        activity.pendingIncoming = ""
    }
    // Tapping the notification opens the call screen for that call.
    LaunchedEffect(activity.explicitCall, call.id) {
        if (activity.explicitCall.isNotBlank() && activity.explicitCall == call.id) { callVisible.value = true; activity.explicitCall = "" }
    }
    // Its answer button accepts the call as soon as it rings in the engine.
    LaunchedEffect(activity.pendingAnswer, call.id, call.phase, signedIn) {
        if (shouldAutoAnswer(activity.pendingAnswer, call.id, call.phase, signedIn)) {
            activity.pendingAnswer = ""
            activity.ensureCallPermissions(call.video) { calls.accept() }
        }
    }
}
