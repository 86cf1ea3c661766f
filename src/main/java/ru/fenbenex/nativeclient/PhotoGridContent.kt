/*
 * Sizes one photo tile to fit the available width and a height cap, using the width and height
 * pair held in the shared dimensions state. When the tile reports the size it measured, the onDims
 * callback merges it with the width and height stored in the file JSON. It writes any resolved
 * pair back to that state, which resizes the frame, and forwards it to the caller.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun BoxWithConstraintsScope.PhotoGridContent(
    file: JSONObject,
    model: EliModel,
    joinedTop: Boolean,
    joinedBottom: Boolean,
    onFile: (JSONObject) -> Unit,
    onLong: () -> Unit,
    dimensions: MutableState<Pair<Float, Float>>,
    onDimensions: (Float, Float) -> Unit,
) {
    // Frame is limited by the available width and a 420 height cap
    val photoSize = fitPhotoFrame(dimensions.value.first, dimensions.value.second, maxWidth, 420f)
    val tileModifier = Modifier.size(photoSize.first.dp, photoSize.second.dp).clip(mediaCardShape(joinedTop, joinedBottom))
    // Remembered so the tile gets the same tap lambda across recompositions while onFile and file
    // stay the same.
    val onFileTap = remember(onFile, file) { { onFile(file) } }
    val onDims = remember(file, dimensions, onDimensions) {
        { width: Float, height: Float ->
            val resolved = resolvedPhotoDimensions(
                file.optDouble("width", 0.0).toFloat(),
                file.optDouble("height", 0.0).toFloat(),
                width,
                height,
            )
            // A null result changes neither the stored size nor the caller.
            if (resolved != null) {
                dimensions.value = resolved
                onDimensions(resolved.first, resolved.second)
            }
        }
    }
    PhotoTile(file, model, tileModifier, onFileTap, onLong, onDimensions = onDims)
}
