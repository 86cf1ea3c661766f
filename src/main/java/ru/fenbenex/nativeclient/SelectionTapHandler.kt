/*
 * Pointer-input handler that runs the selection tap gesture once for each gesture, reading the tap
 * action from state when that gesture runs.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class SelectionTapHandler(private val enabled: Boolean, private val tap: State<() -> Unit>) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // When disabled, the handler returns at once and detects no gestures.
        if (enabled) {
            awaitEachGesture { selectionTapGesture(tap) }
        }
    }
}
