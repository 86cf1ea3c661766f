/*
 * Renders one chat message bubble as a Compose column-scope lambda: it paints the card background,
 * chooses the padding, and hands the body and footer to CompactMessageBubble. The body goes to
 * MessageBubbleBody with the message, its files and the callbacks. The footer pairs
 * MessageBubbleFooterActions and MessageBubbleFooterText, both built from the same message. The
 * photoDimensions and showReactions state objects are passed through, not read here, so the
 * composables below do their own reads and writes.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Every value the bubble needs is a constructor field, so one instance can be given wherever a
 * ColumnScope content lambda is expected; bare switches off the gradient and changes the padding
 * rules.
 */
internal class MessageBubbleCardContent(
    private val bare: Boolean,
    private val palette: BubblePalette,
    private val gradientShift: Float,
    private val singlePhoto: Boolean,
    private val message: JSONObject,
    private val files: List<JSONObject>,
    private val minimumFooterWidth: Dp,
    private val mine: Boolean,
    private val contactNames: ContactNameDirectory,
    private val dark: Boolean,
    private val animated: ServerEmoji,
    private val model: EliModel,
    private val selecting: Boolean,
    private val bubbleText: Long,
    private val onTap: () -> Unit,
    private val onFile: (JSONObject) -> Unit,
    private val onAction: () -> Unit,
    private val photoDimensions: MutableState<Pair<Float, Float>>,
    private val showReactions: MutableState<Boolean>,
    private val footerText: String
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // When bare, the background is a transparent gradient; otherwise the palette colors run
        // diagonally from x = gradientShift*220 to that plus 280, across 220 px, so a shift of 0.5
        // starts at (110, 0) and ends at (390, 220). Padding is chosen in order: a single photo
        // with blank text gets 4dp, a bare lone audio file gets 8dp, files that are all video get
        // 0dp when bare or 4dp otherwise, and anything else, including plain text, gets 12dp.
        CompactMessageBubble(
            modifier = Modifier
                .background(
                    //NOTE: card background
                    brush = if (bare) Brush.linearGradient(colors = listOf(Color.Transparent, Color.Transparent)) else
                        Brush.linearGradient(
                            colors = palette.background.map { Color(it) },
                            start = Offset(gradientShift * 220f, 0f),
                            end = Offset(gradientShift * 220f + 280f, 220f),
                        )
                )
                //NOTE: card padding
                .padding(
                    if (singlePhoto && message.optString("text").isBlank())
                        4.dp
                    else if (bare && files.size == 1 && files.first().optString("type").startsWith("audio/"))
                        8.dp
                    else if (files.isNotEmpty() && files.all { it.optString("type").startsWith("video/") }) if (bare) 0.dp else 4.dp else 12.dp,
                ),
            minimumFooterWidth = minimumFooterWidth,
            content = {
                MessageBubbleBody(
                    mine = mine,
                    contactNames = contactNames,
                    message = message,
                    files = files,
                    dark = dark,
                    animated = animated,
                    model = model,
                    selecting = selecting,
                    bubbleText = bubbleText,
                    onTap = onTap,
                    bare = bare,
                    onFile = onFile,
                    onAction = onAction,
                    photoDimensions = photoDimensions,
                )
            },
            footer = {
                BubbleFooter(
                    actions = MessageBubbleFooterActions(
                        message = message,
                        model = model,
                        showReactions = showReactions
                    ), text = MessageBubbleFooterText(
                        bare = bare,
                        palette = palette,
                        footerText = footerText,
                        mine = mine,
                        message = message
                    )
                )
            }
        )
    }
}
