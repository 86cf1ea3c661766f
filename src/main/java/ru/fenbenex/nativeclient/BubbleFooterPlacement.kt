/*
 * Holds the computed height and positions for a message bubble footer.
 */
package ru.fenbenex.nativeclient

data class BubbleFooterPlacement(
    val height: Int,
    val reactionY: Int,
    val metadataX: Int,
    val metadataY: Int,
    val inline: Boolean,
)
