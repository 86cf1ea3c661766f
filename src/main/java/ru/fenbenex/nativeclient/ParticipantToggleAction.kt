/*
 * Builds a click handler that flips id's presence in selected, where checked is its current state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

internal fun participantToggleAction(
  checked: Boolean,
  id: String,
  selected: MutableState<Set<String>>,
): () -> Unit = {
  selected.value = if (checked) {
    selected.value - id
  } else {
    selected.value + id
  }
}
