/*
 * Non-finite volume becomes 1, and narrow widths or large fonts get one tile column.
 */
package ru.fenbenex.nativeclient

fun normalizedParticipantVolume(value: Float): Float =
    if (value.isFinite()) value.coerceIn(0f, 1f) else 1f

fun groupTileColumns(width: Float, fontScale: Float): Int =
    if (width < 270f || fontScale >= 1.5f) 1 else 2
