/*
 * Renders a back arrow that calls onClose when showBack is true; otherwise the navigation slot
 * stays empty.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.runtime.Composable

@Composable internal fun EliFullPageBackIcon(showBack: Boolean, onClose: () -> Unit) {
    if (showBack) EliIcon(Icons.Rounded.ArrowBack, "Назад", onClose)
}
