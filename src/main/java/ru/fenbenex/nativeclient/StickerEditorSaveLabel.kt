/*
 * Save-button row content whose caption reflects the shared busy flag.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StickerEditorSaveLabel(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The in-progress caption shows while busy is true; saveStickerDraft resets busy on every
        // exit.
        Text(if (busy.value) "Сохраняем…" else "Сохранить стикер")
    }
}
