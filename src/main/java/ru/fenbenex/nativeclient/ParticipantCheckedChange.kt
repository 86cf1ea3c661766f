/*
 * Builds a checkbox callback that adds id to selected when the new value is true and removes it
 * otherwise.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

internal fun participantCheckedChange(
  id: String,
  selected: MutableState<Set<String>>,
): (Boolean) -> Unit = { value ->
  selected.value = if (value) {
    selected.value + id
  } else {
    selected.value - id
  }
}
