/*
 * Pointer-input handler that runs the selection tap gesture once for each gesture, reading the tap
 * action from state when that gesture runs.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

private class SelectionTapHandler(private val enabled: Boolean, private val tap: State<() -> Unit>) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // When disabled, the handler returns at once and detects no gestures.
        if (enabled) {
            awaitEachGesture { selectionTapGesture(tap) }
        }
    }
}

/**
 * While selecting, a tap anywhere on the element runs onTap instead of what the element or its
 * children (links, photos, files) would do with it.
 */
@Composable
fun Modifier.selectionTap(enabled: Boolean, onTap: () -> Unit): Modifier =
    pointerInput(enabled, SelectionTapHandler(enabled, rememberUpdatedState(onTap)))

/**
 * Watches the Initial pass, which reaches this element before its children, and consumes the down
 * and the up so that inner clickables ignore the tap. A drag that the list consumes cancels it.
 */
private suspend fun AwaitPointerEventScope.selectionTapGesture(tap: State<() -> Unit>) {
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial).consume()
    val up = waitForUpOrCancellation(PointerEventPass.Initial) ?: return
    up.consume()
    tap.value()
}
