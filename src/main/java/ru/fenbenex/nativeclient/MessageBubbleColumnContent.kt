/*
 * Renders the inside of one chat message bubble from a message JSON object and its attached file
 * objects. It stacks, in a fixed top-to-bottom order, the author name, a forward label, a reply
 * quote, a pin marker, the body, the attachments, and any shared contact, poll or sticker. All
 * inputs are constructor values, and the invoke extension on ColumnScope must be called inside a
 * Column so these pieces stack vertically. Taps go out through the supplied callbacks and the
 * model, and measured photo sizes are written into the shared photoDimensions state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Holds everything one bubble needs; mine decides whether the author line appears, and bare
 * together with mine picks the reply accent colour.
 */
internal class MessageBubbleColumnContent(
    private val mine: Boolean,
    private val contactNames: ContactNameDirectory,
    private val message: JSONObject,
    private val files: List<JSONObject>,
    private val dark: Boolean,
    private val animated: ServerEmoji?,
    private val model: EliModel,
    private val selecting: Boolean,
    private val bubbleText: Color,
    private val onTap: () -> Unit,
    private val bare: Boolean,
    private val onFile: (JSONObject) -> Unit,
    private val onAction: () -> Unit,
    private val photoDimensions: MutableState<Pair<Float, Float>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Inside this ColumnScope extension a plain this is the ColumnScope receiver, so the
        // qualified this is needed to reach the bubble's own fields; despite its name, columnScope
        // is this class instance.
        val columnScope = this@MessageBubbleColumnContent
        val message = columnScope.message
        // The author line is shown only for other people's messages, and it gets its own padding
        // only when the bubble carries files.
        if (!mine) Text(
            contactNames.author(message),
            modifier = if (columnScope.files.isNotEmpty()) {
                Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 4.dp)
            } else Modifier,
            style = MaterialTheme.typography.labelMedium,
            color = if (message.optString("kind") == "calendar_alert") {
                if (columnScope.dark) eliBlue else Color(0xFF09699E)
            } else Color.Unspecified
        )
        // A null label means the message is not forwarded, so the row is skipped; a long label is
        // cut to two lines with an ellipsis.
        forwardedMessageLabel(message, contactNames)?.let { label ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Icon(
                    Icons.Rounded.Forward,
                    modifier = Modifier.size(16.dp),
                    contentDescription = null,
                    tint = columnScope.bubbleText
                )
                Text(
                    label,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        val reply = message.optJSONObject("reply")
        // While messages are being selected, tapping the quote goes to onTap instead of
        // navigating, so the tap changes the selection rather than jumping to the quoted message.
        if (reply != null) ReplyPreview(
            quote = reply,
            model = columnScope.model,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            onTap = {
                if (columnScope.selecting) {
                    columnScope.onTap()
                } else columnScope.model.jumpToMessage(reply.optString("id"))
            },
            bubble = columnScope.bubbleText,
            accent = if (columnScope.mine && !columnScope.bare) Color.White else eliBlue
        )
        // Shown whenever the message's pinned flag is true; optBoolean gives false if the key is
        // absent.
        if (message.optBoolean("pinned")) Text(
            "Закреплено",
            style = MaterialTheme.typography.labelSmall
        )
        // An animated emoji replaces the text body entirely. Plain text is drawn here only when
        // there are no files, because text that comes with files is drawn inside the file column
        // further down.
        if (columnScope.animated != null) ServerEmojiView(
            item = columnScope.animated,
            model = columnScope.model,
            modifier = Modifier.size(150.dp),
            true
        ) else if (columnScope.files.isEmpty() && message.optString("text").isNotBlank()) {
            val isCalendarAlert = message.optString("kind") == "calendar_alert"
            if (isCalendarAlert) CalendarMessage(
                text = message.optString("text"),
                model = columnScope.model,
                textSelectable = !columnScope.selecting
            ) else ServerMessageText(
                text = message.optString("text"),
                model = columnScope.model,
                textSelectable = !columnScope.selecting
            )
        }
        // optString returns an empty string for a missing key, so a message without text counts as
        // blank everywhere below.
        val text = message.optString("text")
        // Images are shown in the photo grid; every other file is listed below it.
        val previewableFiles = columnScope.files.filter { file ->
            file.optString("type").startsWith("image/")
        }
        // Text next to an image or video is drawn as a caption of the media card.
        val hasMediaCaption = text.isNotBlank() && columnScope.files.any { file ->
            file.optString("type")
                .let { mediaType -> mediaType.startsWith("image/") || mediaType.startsWith("video/") }
        }

        // Example: one PDF plus text gives an empty grid, so hasMediaCaption is false and the PDF
        // card is followed by a spacer and plain text.
        if (columnScope.files.isNotEmpty()) Column(
            modifier = Modifier
                .mediaCaptionCard(hasMediaCaption)
        ) {
            if (previewableFiles.isNotEmpty()) PhotoGrid(
                previewableFiles,
                columnScope.model,
                columnScope.onFile,
                columnScope.onAction,
                embedded = hasMediaCaption,
                onPhotoSize = { width, height ->
                    columnScope.photoDimensions.value = width to height
                }
            )

            // JSONObject compares by reference, and previewableFiles holds the very objects taken
            // from files, so exactly the images are skipped here.
            columnScope.files.filterNot { file -> file in previewableFiles }
                .forEach { file ->
                    val mediaType = file.optString("type")

                    when {
                        // A video is centred and fills the width when it carries a caption;
                        // otherwise it sits on the sender's side of the bubble.
                        mediaType.startsWith("video/") -> {
                            InlineMedia(
                                item = file,
                                model = columnScope.model,
                                onOpen = { onFile(file) },
                                embedded = hasMediaCaption,
                                alignment = if (hasMediaCaption) Alignment.Center
                                else if (columnScope.mine) Alignment.CenterEnd
                                else Alignment.CenterStart,
                                fillWidth = hasMediaCaption
                            )
                        }

                        // Audio uses InlineMedia's default layout whether or not a caption exists.
                        mediaType.startsWith("audio/") -> {
                            InlineMedia(
                                item = file,
                                model = columnScope.model,
                                onOpen = { onFile(file) })
                        }

                        else -> {
                            AttachmentCard(file, columnScope.model)
                        }
                    }
                }

            // With a caption the text is drawn as part of the media card; without one, non-blank
            // text goes below the attachments after an 8dp gap.
            if (hasMediaCaption) MediaMessageCaption(
                text = text,
                model = columnScope.model,
                textSelectable = !selecting
            ) else if (text.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                ServerMessageText(
                    text = text,
                    model = columnScope.model,
                    textSelectable = !selecting
                )
            }
        }
        // A contact, a poll or a sticker is appended after all other content whenever its key is
        // present, independent of the branches above.
        message.optJSONObject("contact")?.let { contact ->
            SharedContactCard(contact, columnScope.model)
        }
        // The poll card receives the whole message, not only the poll object.
        message.optJSONObject("poll")?.let { poll ->
            RichPollCard(message, columnScope.model)
        }
        message.optJSONObject("custom_sticker")?.let { sticker ->
            StickerView(
                sticker,
                columnScope.model,
                Modifier.size(width = 260.dp, height = 179.dp)
            )
        }
    }
}
