/*
 * Draws a one-row preview of a message being replied to: a thin accent bar, an optional attachment
 * thumbnail or type icon, and two one-line texts. All inputs are fixed at construction, and the
 * composable invoke() reads them. The attachment's "type" MIME string picks between a loaded image
 * and an icon. The title and message fill the text column on the right.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * Holds no Compose state, so showing different data means building a new instance.
 */
internal class ReplyPreviewContent(
    private val accentColor: Color,
    private val file: JSONObject?,
    private val model: EliModel,
    private val title: String,
    private val message: JSONObject,
    private val contentColor: Color,
) {
    /**
     * Because this is an operator, callers render it as instance(), and only from a composable
     * context.
     */
    @Composable
    operator fun invoke() {
        // The 48dp minimum keeps the row tall enough for the 44dp bar even when the texts are
        // short.
        Row(
            modifier = Modifier.heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(44.dp)
                    .background(accentColor),
            )
            // When file is null this slot is empty, and the text column sits 9dp after the bar.
            file?.let {
                when {
                    // optString yields "" for a missing key, so an untyped file falls to the
                    // generic icon. For example, "image/png" loads a 38dp cropped thumbnail from
                    // model.api.url(...), passed to Coil as a string.
                    it.optString("type").startsWith("image/") -> AsyncImage(
                        model = model.api.url(it.previewAttachmentPath()).toString(),
                        contentDescription = "Фото в ответе",
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(7.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    else -> Icon(
                        imageVector = when {
                            // Only image types get a thumbnail. "video/mp4" gets Videocam,
                            // "audio/ogg" gets GraphicEq, and anything else gets InsertDriveFile.
                            it.optString("type").startsWith("video/") -> Icons.Rounded.Videocam
                            it.optString("type").startsWith("audio/") -> Icons.Rounded.GraphicEq
                            else -> Icons.Rounded.InsertDriveFile
                        },
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = EliBlue,
                    )
                }
            }
            // weight(1f) gives the texts all the remaining width, which is what lets the ellipsis
            // cut long lines.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank title, whether empty or only spaces, shows the fallback label "Ответ".
                Text(
                    text = title.ifBlank { "Ответ" },
                    color = accentColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = replySummary(message),
                    color = contentColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
