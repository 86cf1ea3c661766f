/*
 * Runs a suspending admin action while tracking it in Compose state: busy is raised for its
 * duration and error and notice are cleared first.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun adminDialogPerform(
  block: suspend () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String>,
  notice: MutableState<String>,
) {
  busy.value = true
  error.value = ""
  notice.value = ""
  try {
    block()
  } catch (cancelled: CancellationException) {
    // Cancellation must propagate instead of being shown as an error.
    throw cancelled
  } catch (cause: Exception) {
    // A failure with no message falls back to the fixed text.
    error.value = cause.message ?: "Не удалось выполнить действие"
  } finally {
    // This runs even when cancellation is rethrown, so busy never stays stuck.
    busy.value = false
  }
}
