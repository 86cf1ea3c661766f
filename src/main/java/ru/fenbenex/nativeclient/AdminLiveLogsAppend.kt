package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

/**
 * For example, with 600 lines stored, appending drops the oldest one.
 */
private suspend fun adminLiveLogsAppend(line: String, lines: MutableState<List<String>>) {
  // Keep only the most recent 600 lines.
  lines.value = (lines.value + line).takeLast(600)
}
