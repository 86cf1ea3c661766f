package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import org.json.JSONObject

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

/**
 * The viewer's photo, fitted into its box: two fingers zoom it (1–6×) around their centre, and
 * once zoomed one finger pans it within its edges (zoomAndPan). onZoom tells whether it is zoomed
 * in, so the pager can stop swiping meanwhile.
 */
@Composable
internal fun ZoomablePhoto(file: JSONObject, model: EliModel, modifier: Modifier, onZoom: (Boolean) -> Unit) {
    val scale = remember(file) { mutableFloatStateOf(1f) }
    val offset = remember(file) { mutableStateOf(Offset.Zero) }
    val width = file.optDouble("width", 0.0).toFloat()
    val height = file.optDouble("height", 0.0).toFloat()
    val aspect = remember(file) { mutableFloatStateOf(if (width > 0f && height > 0f) width / height else 1f) }
    val notify = rememberUpdatedState(onZoom)
    AsyncImage(
        model.api.url(file.originalAttachmentPath()).toString(),
        "Фото",
        modifier.clipToBounds()
            .pointerInput(file) { awaitEachGesture { zoomAndPan(scale, offset, aspect, notify) } }
            .graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue; translationX = offset.value.x; translationY = offset.value.y },
        contentScale = ContentScale.Fit,
        onSuccess = { state ->
            val drawable = state.result.drawable
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) aspect.floatValue = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
        },
    )
}

/** A gesture's zoom factor, with a non-finite or non-positive one read as no change. */
private fun safePhotoZoom(zoom: Float): Float = if (zoom.isFinite() && zoom > 0f) zoom else 1f

/** An offset with non-finite parts read as zero. */
private fun safePhotoOffset(offset: Offset): Offset = Offset(offset.x.takeIf { it.isFinite() } ?: 0f, offset.y.takeIf { it.isFinite() } ?: 0f)

/**
 * How far a photo of this aspect, fitted into width × height and scaled, may move each way before
 * its edge leaves the box's edge; 0 along a side where it is not larger than the box.
 */
private fun photoPanLimits(width: Int, height: Int, aspect: Float, scale: Float): Offset {
    val box = if (height > 0) width.toFloat() / height else 1f
    val fitted = if (aspect > box) Offset(width.toFloat(), width / aspect) else Offset(height * aspect, height.toFloat())
    return Offset(((fitted.x * scale - width) / 2f).coerceAtLeast(0f), ((fitted.y * scale - height) / 2f).coerceAtLeast(0f))
}
