/*
 * Measures the footer's reactions and metadata slots loosely and passes their sizes, with a 6 dp
 * gap, to placeBubbleFooter. It then places both slots at the returned offsets inside a layout as
 * wide as the maximum width.
 */
package ru.fenbenex.nativeclient

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object BubbleFooterMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val spacingPx = 6.dp.roundToPx()
        // Minimums are dropped so each slot can be narrower than an exact-width footer, while
        // maxWidth still bounds each child.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val metadata = measurables[1].measure(looseConstraints)
        val reactions = measurables[0].measure(looseConstraints)

        // Arguments: max width, reactions size, metadata size, spacing
        val placement = placeBubbleFooter(
            constraints.maxWidth,
            reactions.width,
            reactions.height,
            metadata.width,
            metadata.height,
            spacingPx
        )

        // Reactions always sit at x = 0; only the metadata slot gets a horizontal offset.
        return layout(constraints.maxWidth, placement.height) {
            reactions.placeRelative(0, placement.reactionY)
            metadata.placeRelative(placement.metadataX, placement.metadataY)
        }
    }
}
