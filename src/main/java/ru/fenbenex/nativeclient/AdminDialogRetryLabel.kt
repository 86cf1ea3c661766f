/*
 * Picks a button label from retry: a seconds countdown while the value is positive, otherwise the
 * email change text.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private fun RowScope.AdminDialogRetryLabel(retry: MutableIntState) {
    Text(
        if (retry.intValue > 0) "Повторить через ${retry.intValue} с" else "Сменить через email"
    )
}
