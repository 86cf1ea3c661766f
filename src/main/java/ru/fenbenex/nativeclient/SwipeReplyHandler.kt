/*
 * Pointer-input handler that runs the swipe-to-reply gesture for each gesture, passing it the
 * threshold, the mutable shift state and the reply action held in state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class SwipeReplyHandler(private val threshold: Float, private val shift: MutableFloatState, private val reply: State<() -> Unit>) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // awaitEachGesture starts detection again after each gesture ends, so the handler keeps
        // listening until the pointer input is cancelled.
        awaitEachGesture { swipeReplyGesture(threshold, shift, reply) }
    }
}
