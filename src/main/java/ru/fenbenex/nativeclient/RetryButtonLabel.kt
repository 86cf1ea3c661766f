/*
 * Picks the button label from the retry countdown state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private fun RowScope.RetryButtonLabel(retry: MutableIntState) {
    // Any positive value, such as 30, shows the seconds countdown; zero or a negative value shows
    // the email prompt.
    Text(if (retry.intValue > 0) "Повторить через ${retry.intValue} с" else "Сменить через email")
}
