/*
 * Bundles one attachment action with the title, hint, icon and color shown for it; the class is
 * visible only inside this file.
 */
package ru.fenbenex.nativeclient

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class AttachmentChoice(
    val action: AttachmentAction,
    val title: String,
    val hint: String,
    val icon: ImageVector,
    val color: Color,
)
