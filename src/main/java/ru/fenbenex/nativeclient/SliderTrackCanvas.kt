/*
 * Draws a slider track as two stacked strokes, a faint full-width line and then a gradient line
 * covering the slider's value fraction. Both are as thick as the 6 dp canvas, with round caps.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

@Composable
internal fun SliderTrackCanvas(slider: SliderState) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
    ) {
        // This is the vertical center, and the stroke width equals the height, so each line fills
        // the canvas top to bottom.
        val y = size.height / 2f
        drawLine(
            color = Color.White.copy(alpha = 0.25f),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = size.height,
            cap = StrokeCap.Round
        )
        // The value is used directly as a fraction of the width, so values outside 0..1 are
        // clamped. For example, 0.3 ends at 30% of the width and 1.4 draws the full width.
        val f = slider.value.coerceIn(0f, 1f)
        // A zero-length round-capped line would still paint a dot, so the fill is skipped at zero.
        if (f > 0f) {
            drawLine(
                brush = Brush.horizontalGradient(
                    listOf(Color(0xFF1168B5), Color(0xFFA899FF))
                ),
                start = Offset(0f, y),
                end = Offset(size.width * f, y),
                strokeWidth = size.height,
                cap = StrokeCap.Round
            )
        }
    }
}
