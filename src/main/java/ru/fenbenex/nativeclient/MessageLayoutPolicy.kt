/*
 * Lays out a message bubble footer, placing the reaction block and the metadata block on one row
 * when both fit, otherwise stacking the reactions above the metadata.
 */
package ru.fenbenex.nativeclient

import kotlin.math.max

fun placeBubbleFooter(
    width: Int,
    reactionWidth: Int,
    reactionHeight: Int,
    metadataWidth: Int,
    metadataHeight: Int,
    gap: Int,
): BubbleFooterPlacement {
    require(width >= 0 && reactionWidth >= 0 && reactionWidth <= width)
    require(metadataWidth >= 0 && metadataWidth <= width)
    require(reactionHeight >= 0 && metadataHeight >= 0 && gap >= 0)
    // An empty reaction block never shares the row; for example, width 200, reactions 120,
    // metadata 60 and gap 10 need 190, so they share one row, and metadata stays right- and
    // bottom-aligned in both cases.
    val sameRow = reactionWidth > 0 && reactionHeight > 0 && reactionWidth + metadataWidth + gap <= width
    val height = if (sameRow) max(reactionHeight, metadataHeight) else reactionHeight + metadataHeight
    return BubbleFooterPlacement(
        height = height,
        reactionY = if (sameRow) height - reactionHeight else 0,
        metadataX = width - metadataWidth,
        metadataY = height - metadataHeight,
        inline = sameRow,
    )
}
