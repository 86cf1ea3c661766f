/*
 * Shows the contact picker used to invite people into a running group call. It reads the current
 * app state, leaves out people already in the call and limits selection to the free places. Both
 * callbacks close the picker by clearing the shared showInvite flag.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class GroupCallOverlayInviteContent(
    private val model: EliModel,
    private val showInvite: MutableState<Boolean>,
    private val call: GroupCallState,
    private val engine: GroupCallEngine,
    private val appState: State<AppState>,
) {
    @Composable
    operator fun invoke() {
        val state = appState.value
        val onHide = remember(showInvite) { { showInvite.value = false } }
        // Member ids go into a set, so duplicate ids count once when the picker filters contacts.
        val excluded = call.members
            .map { member -> member.optString("id") }
            .toSet()
        // A group call holds at most six members.
        val maxInvites = (6 - call.members.size)
            .coerceAtLeast(0)
        // Remembered by engine and showInvite, so the picker gets the same lambda across
        // recompositions; the Boolean argument is ignored.
        val onInvite =
            remember(engine, showInvite) {
                { _: Boolean, ids: List<String> ->
                    engine.inviteContacts(ids)
                    // The picker closes only after the invite request has been handed to the
                    // engine.
                    showInvite.value = false
                }
            }
        ContactCallPicker(
            state = state,
            model = model,
            onDismiss = onHide,
            excludeIds = excluded,
            limit = maxInvites,
            requireAllConnected = true,
            onStart = onInvite,
        )
    }
}
