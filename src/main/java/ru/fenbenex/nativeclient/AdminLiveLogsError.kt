/*
 * Stores a live-log failure message in the shared error state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

private suspend fun adminLiveLogsError(
  message: String,
  error: MutableState<String>,
) {
  error.value = message
}
