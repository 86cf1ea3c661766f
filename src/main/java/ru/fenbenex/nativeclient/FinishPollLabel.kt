/*
 * Row-scoped button content holding only the text label for finishing a poll.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val finishPollLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Завершить опрос",
  )
}
