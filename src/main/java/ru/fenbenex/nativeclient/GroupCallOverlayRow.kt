/*
 * Draws a compact row for a minimized group call: a label button that restores the full view by
 * setting the shared minimized flag to false, followed by two icon buttons whose click handlers
 * are built from the engine. The flag is a caller-owned MutableState, so writing it here
 * recomposes whatever reads it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class GroupCallOverlayRow(
    private val minimized: MutableState<Boolean>,
    private val engine: GroupCallEngine,
    private val call: GroupCallState
) {
    @Composable
    operator fun invoke() {
        // Vertical centering keeps the text button aligned with the two icon buttons despite their
        // different heights.
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { minimized.value = false }) {
                GroupCallButtonLabel(call)
            }
            IconButton(onClick = GroupCallOverlayEngineAction1(engine)) {
                GroupCallButtonIcon(call)
            }
            IconButton(onClick = GroupCallOverlayEngineAction2(engine)) {
                GroupCallOverlayIcon()
            }
        }
    }
}
