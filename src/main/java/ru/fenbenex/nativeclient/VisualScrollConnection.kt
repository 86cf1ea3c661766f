/*
 * Keeps a running total of the vertical scroll that nested children actually consumed, and never
 * takes any scroll itself.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class VisualScrollConnection(
    private val gradientEnabled: Boolean,
    private val visualScroll: MutableFloatState
) : NestedScrollConnection {
    /**
     * Runs after children have consumed their share. When the gradient is off, the stored total
     * stays as it is.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Accumulates consumed vertical scroll, kept within a bounded range.
        if (gradientEnabled) visualScroll.floatValue = (visualScroll.floatValue + consumed.y).coerceIn(-1_000_000f, 1_000_000f)
        // Claiming nothing leaves all remaining scroll for parent connections.
        return Offset.Zero
    }
}
