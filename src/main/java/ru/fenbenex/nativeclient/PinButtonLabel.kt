/*
 * Maps one flag to the PIN button text; the caller decides hasPin.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of the PIN button: enable when no PIN is set, change otherwise. */
@Composable
internal fun RowScope.PinButtonLabel(hasPin: Boolean) {
    Text(if (hasPin) "Изменить PIN" else "Включить PIN")
}
