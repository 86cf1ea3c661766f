/*
 * Row-scoped button content holding only the text label "Закрыть" (close).
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Закрыть",
  )
}
