/*
 * Row content for the image-fit toggle button, captioned by the shared fitOpen flag.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StickerEditorFitLabel(
    private val fitOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The caption switches to the hide wording while fitOpen is true.
        Text(if (fitOpen.value) "Скрыть подгонку" else "Подгонка изображения")
    }
}
