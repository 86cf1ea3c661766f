/*
 * Button row content whose caption follows the shared stylingOpen flag.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StickerEditorStylingLabel(
    private val stylingOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading stylingOpen.value here recomposes the text whenever the flag flips.
        Text(
            if (stylingOpen.value) "Скрыть оформление" else "Оформление",
        )
    }
}
