package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label for a button row; text is fixed Russian UI copy.
 */
internal val lambda_2052997810: @Composable RowScope.() -> Unit = {
  Text(
    text = "Обновить QR-код",
  )
}
/**
 * Shares the button slot shape with the refresh label, so either can be swapped in.
 */
internal val lambda_1026310217: @Composable RowScope.() -> Unit = {
  Text(
    text = "Показать новый код",
  )
}
