/*
 * Row-scoped button content showing only the text label "+ Вариант" (add an option).
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val addOptionLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "+ Вариант",
  )
}
