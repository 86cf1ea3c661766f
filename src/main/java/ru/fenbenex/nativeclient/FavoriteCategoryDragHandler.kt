/*
 * Handles a long-press drag on one category and reorders the shared list while the finger moves.
 * The new id order goes to the server only when the drag ends. Horizontal movement adds up in the
 * distance state. Each time it passes 60dp, the category swaps with its neighbour in that
 * direction and the distance is reset. A cancelled drag only clears the dragging flag and sends
 * nothing.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import kotlin.math.abs

internal class FavoriteCategoryDragHandler(
    private val dragging: MutableState<Boolean>,
    private val distance: MutableFloatState,
    private val model: EliModel,
    private val latestOrder: State<List<JSONObject>>,
    private val id: String,
    private val order: MutableState<List<JSONObject>>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = {
                setDragging(dragging, true)
                setDistance(distance, 0f)
            },
            onDragEnd = {
                setDragging(dragging, false)
                val ids =
                    latestOrderValue(latestOrder).map { category ->
                        category.optString("id")
                    }
                val payload = json("ids" to JSONArray(ids))
                model.operation("/api/favorites/categories/reorder", payload)
            },
            onDragCancel = {
                setDragging(dragging, false)
            },
            onDrag = { change, offset ->
                change.consume()
                setDistance(distance, getDistance(distance) + offset.x)
                // Once the horizontal drag passes 60dp, swap the category with its neighbour
                if (abs(getDistance(distance)) > 60.dp.toPx()) {
                    val latest = latestOrderValue(latestOrder)
                    // The latest order is read fresh on every step, so after a swap this finds the
                    // category at its new index.
                    val currentIndex = latest.indexOfFirst { it.optString("id") == id }
                    var direction = if (getDistance(distance) > 0f) 1 else -1
                    val targetIndex =
                        (currentIndex + direction).coerceIn(0, latest.lastIndex)
                    if (targetIndex != currentIndex) {
                        val swapped = latestOrderValue(latestOrder).toMutableList()
                        Collections.swap(swapped, currentIndex, targetIndex)
                        setOrder(order, swapped)
                    }
                    // The distance is reset even when no swap occurs, so each further move needs
                    // another full 60dp.
                    setDistance(distance, 0f)
                }
            },
        )
    }
}
