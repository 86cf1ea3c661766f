package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Handles one touch sequence from first down until every pointer is up; the caller must restart it
 * for each new gesture.
 */
private suspend fun AwaitPointerEventScope.zoomAndPan(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    aspect: MutableFloatState,
    notify: State<(Boolean) -> Unit>,
) {
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        val event = awaitPointerEvent()
        val pointers = event.changes.count { it.pressed }
        // A single finger only pans once the photo is zoomed in, so at scale 1 one-finger drags
        // stay with other handlers such as paging.
        if (pointers > 1 || scale.floatValue > 1f) {
            val active = event.changes.any { it.pressed && it.previousPressed }
            if (active) {
                val zoom = safePhotoZoom(event.calculateZoom())
                val pan = safePhotoOffset(event.calculatePan())
                val previousScale = scale.floatValue
                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
                val centroid = safePhotoOffset(event.calculateCentroid(false)) - Offset(size.width / 2f, size.height / 2f)
                offset.value = if (scale.floatValue == 1f) {
                    Offset.Zero
                } else {
                    // Scale around the gesture centroid, then keep the photo within its pan limits.
                    val changedScale = scale.floatValue / previousScale
                    // Keeps the point under the centroid fixed: with offset 0, centroid 100 and
                    // scale 1 to 2, the new offset is -100.
                    val next = offset.value * changedScale + pan - centroid * (changedScale - 1f)
                    val safe = safePhotoOffset(next)
                    val limits = photoPanLimits(size.width, size.height, aspect.floatValue, scale.floatValue)
                    Offset(
                        x = safe.x.coerceIn(-limits.x, limits.x),
                        y = safe.y.coerceIn(-limits.y, limits.y),
                    )
                }
                // Only moved pointers are consumed, so taps and unmoved pointers still reach other
                // handlers.
                event.changes.forEach { if (it.positionChanged()) it.consume() }
                notify.value(scale.floatValue > 1f)
            }
        }
        // Ends the gesture once no pointer is pressed.
        if (event.changes.none { it.pressed }) break
    }
}
