/*
 * Callback that removes one id from the selected set if checked, or adds it otherwise.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

private class ToggleParticipantAction(
    private val checked: Boolean,
    private val id: String,
    private val selected: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // checked is fixed at construction, so calling this twice applies the same change twice.
        selected.value = if (checked) selected.value - id else selected.value + id
    }
}
