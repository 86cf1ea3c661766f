/*
 * Row-scoped button content holding only the text label for removing the last option.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val removeLastOptionLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Убрать последний",
  )
}
