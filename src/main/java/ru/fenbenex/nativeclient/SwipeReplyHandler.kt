/*
 * Pointer-input handler that runs the swipe-to-reply gesture for each gesture, passing it the
 * threshold, the mutable shift state and the reply action held in state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private class SwipeReplyHandler(private val threshold: Float, private val shift: MutableFloatState, private val reply: State<() -> Unit>) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // awaitEachGesture starts detection again after each gesture ends, so the handler keeps
        // listening until the pointer input is cancelled.
        awaitEachGesture { swipeReplyGesture(threshold, shift, reply) }
    }
}

/**
 * The element follows a drag to the left; letting go after 64dp or more runs onReply, and the
 * element springs back in every case.
 */
@Composable
fun Modifier.swipeReply(onReply: () -> Unit): Modifier {
    val shift = remember { mutableFloatStateOf(0f) }
    val threshold = with(LocalDensity.current) { 64.dp.toPx() }
    return offset { IntOffset(shift.floatValue.roundToInt(), 0) }
        .pointerInput(threshold, SwipeReplyHandler(threshold, shift, rememberUpdatedState(onReply)))
}

/**
 * Only a horizontal drag to the left is taken: a drag to the right or a vertical one is left to
 * the list. The shift stops at one and a half thresholds.
 */
private suspend fun AwaitPointerEventScope.swipeReplyGesture(threshold: Float, shift: MutableFloatState, reply: State<() -> Unit>) {
    // The bubble's own clickable has already consumed the down, so a consumed one counts too.
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
        if (over < 0f) {
            change.consume()
            shift.floatValue = over.coerceAtLeast(-threshold * 1.5f)
        }
    } ?: return
    val released = horizontalDrag(start.id) { change ->
        shift.floatValue = (shift.floatValue + change.positionChange().x).coerceIn(-threshold * 1.5f, 0f)
        change.consume()
    }
    // A drag cancelled by the system, rather than released, never replies.
    if (released && shift.floatValue <= -threshold) reply.value()
    shift.floatValue = 0f
}
