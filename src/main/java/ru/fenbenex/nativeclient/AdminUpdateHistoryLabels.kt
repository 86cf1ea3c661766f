/*
 * Keeps one composable RowScope label, "Return", created once with the object so every use shares
 * one instance.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AdminUpdateHistoryLabels {
    internal val rollbackLabel: @Composable RowScope.() -> Unit = {
        Text("Вернуть")
    }
}
