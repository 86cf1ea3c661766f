/*
 * Callback that adds or removes one id from the selected set, following the boolean it receives.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

private class SetParticipantSelected(
    private val id: String,
    private val selected: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Adding an id already present or removing an absent one leaves the set unchanged.
        selected.value = if (value) selected.value + id else selected.value - id
    }
}
