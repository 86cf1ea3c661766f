/*
 * Lays out a message bubble as two stacked slots: a body column measured loosely at its own size,
 * and a footer box forced to the bubble width. The bubble is as wide as the body or the capped
 * minimum footer width, whichever is larger, and as tall as both slots together. BubbleFooter
 * supplies a two-slot footer arranged by a shared measure policy.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Compact message bubble layout:
 * - message body is measured at its natural width;
 * - footer row spans the bubble width, which is at least [minimumFooterWidth]
 *   (capped by the available width), and is placed below the body.
 */
@Composable
fun CompactMessageBubble(
    modifier: Modifier = Modifier,
    minimumFooterWidth: Dp = 72.dp,
    body: @Composable ColumnScope.() -> Unit,
    footer: @Composable () -> Unit
) {
    // Keyed on minimumFooterWidth so the policy is rebuilt only when that width changes; the body
    // and footer lambdas never enter the policy.
    val measurePolicy = remember(minimumFooterWidth) {
        MeasurePolicy { measurables, constraints ->
            val contentPlaceable = measurables[0].measure(
                constraints.copy(minWidth = 0, minHeight = 0)
            )
            // Example: a 50 px body with a 72 dp minimum at density 2 (144 px) and max width 300
            // gives a 144 px bubble. With max width 100, the minimum is capped to 100, so the
            // bubble is 100 px wide.
            val bubbleWidth = maxOf(
                contentPlaceable.width,
                minimumFooterWidth.roundToPx().coerceAtMost(constraints.maxWidth)
            )
            // The exact width lets footer children align to the bubble's right edge; footer height
            // is capped only by the parent, not reduced by the body's height.
            val footerPlaceable = measurables[1].measure(
                Constraints(
                    minWidth = bubbleWidth,
                    maxWidth = bubbleWidth,
                    maxHeight = constraints.maxHeight
                )
            )
            // Height is the plain sum, with no gap between body and footer.
            layout(bubbleWidth, contentPlaceable.height + footerPlaceable.height) {
                contentPlaceable.placeRelative(0, 0)
                footerPlaceable.placeRelative(0, contentPlaceable.height)
            }
        }
    }

    // The measure policy reads the Column as index 0 and the Box as index 1, so swapping their
    // order here swaps the roles of body and footer.
    Layout(
        content = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = body
            )
            Box(contentAlignment = Alignment.TopStart) {
                footer()
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}

@Composable
fun BubbleFooter(
    reactions: @Composable () -> Unit,
    metadata: @Composable () -> Unit
) {
    // Reactions must be emitted first and metadata second, because BubbleFooterMeasurePolicy reads
    // them by index 0 and 1.
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                reactions()
            }
            Box(contentAlignment = Alignment.TopStart) {
                metadata()
            }
        },
        measurePolicy = BubbleFooterMeasurePolicy
    )
}
