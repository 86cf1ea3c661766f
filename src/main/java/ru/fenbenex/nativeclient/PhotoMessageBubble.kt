/*
 * Draws photo and video messages without a chat bubble. FramelessPhotoMessage works out a media
 * frame size from stored or reported pixel dimensions, then hands the drawing to Image or
 * MediaCollageImage and lays reactions, a gradient and a timestamp pill over it. The photoSize
 * state starts from the first file's width and height and is replaced when a video reports its
 * real size, which recomputes every frame height. All media surfaces share the same tap and
 * long-press callbacks, and a reaction chip opens the reaction list dialog. The two caption
 * helpers at the end style text shown with media.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FramelessPhotoMessage(
    message: JSONObject,
    files: List<JSONObject>,
    mine: Boolean,
    model: EliModel,
    onAction: () -> Unit,
    onFile: (JSONObject) -> Unit,
    onTap: () -> Unit,
    selectionMode: Boolean,
    selected: Boolean,
    highlighted: Boolean,
) {
    val state by model.state.collectAsStateWithLifecycle()
    val contactNames = LocalContactNames.current
    val haptic = LocalHapticFeedback.current
    val messageId = message.optString("id")
    // Keyed on the message id, so a composition reused for another message starts with the dialog
    // closed.
    var reactionsVisible by remember(messageId) { mutableStateOf(false) }
    // Remembered on onAction and haptic, so the lambda keeps its identity across recompositions;
    // the haptic pulse always fires before the action.
    val onLongPress = remember(onAction, haptic) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onAction()
        }
    }
    // files.first() throws on an empty list, so callers must pass at least one file. Missing width
    // or height metadata defaults to 0, which later falls back to the fixed frame heights. The
    // state resets when the first file's URL changes.
    var photoSize by remember(files.first().optString("url")) {
        mutableStateOf(files.first().optDouble("width", 0.0).toFloat() to files.first().optDouble("height", 0.0).toFloat())
    }
    // The timestamp is read as seconds and multiplied by 1000 for Date's milliseconds. The
    // fraction is kept until toLong, and the edited suffix is appended after formatting.
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((1000 * message.optDouble("timestamp")).toLong())) +
        if (message.optBoolean("edited")) " · ред." else ""
    // A single video takes its own layout path with a black placeholder and a loading spinner. Any
    // other mix, including one video among images, takes the image path.
    val singleVideo = files.size == 1 && files.single().optString("type").startsWith("video/")
    // Files are sorted by MIME prefix, so a file that is neither image nor video is in neither
    // list.
    val images = files.filter { it.optString("type").startsWith("image/") }
    val videos = files.filter { it.optString("type").startsWith("video/") }
    // Filled from the message's reactions, with each user list turned into a List for the count.
    val reactions = remember(message) { mutableStateMapOf<String, Any?>().apply { message.optJSONObject("reactions")?.let { r -> r.keys().forEach { emoji -> put(emoji, r.optJSONArray(emoji)?.let { users -> List(users.length(), users::opt) } ?: r.opt(emoji)) } } } }
    val videoUrl = videos.lastOrNull()?.optString("url")
    var videoLoaded by remember(messageId, videoUrl) { mutableStateOf(false) }
    val text = message.optString("text")
    val hasText = text.isNotBlank()
    // A missing read_by array counts as 0. The double-check icon needs at least two entries.
    val readByMany = (message.optJSONArray("read_by")?.length() ?: 0) > 1
    // Selection or highlight tints the whole row, including avatars, at 18% alpha. Otherwise it
    // stays transparent.
    val mediaBubble = Modifier.fillMaxWidth().background(
        if (selected || highlighted) EliBlue.copy(alpha = 0.18f) else Color.Transparent,
        RoundedCornerShape(16.dp),
    )

    Row(
        mediaBubble,
        horizontalArrangement = Arrangement.spacedBy(8.dp, if (mine) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The selection marker is drawn only in selection mode, before the avatar and media.
        if (selectionMode) Icon(if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, null, Modifier.size(22.dp), tint = EliBlue)
        // In group chats, other people's messages get the sender avatar on the leading side. Own
        // messages get theirs after the media.
        if (!mine && state.chat?.group == true) EliAvatar(contactNames.author(message), json("avatar" to message.optString("sender_avatar"), "id" to message.optString("sender_id")), model, 32)
        // weight(1f, false) lets the media take leftover width without forcing it to fill, and
        // widthIn caps it at 300dp.
        BoxWithConstraints(Modifier.weight(1f, false).widthIn(max = 300.dp)) {
            val density = LocalDensity.current
            val lastVideoUrl = videos.lastOrNull()?.optString("url")
            val frameMax = maxWidth
            // The ratio is width over height, with a zero height replaced by 1. For example,
            // 1200×800 gives 1.5. A 0×0 size gives 0, and the next line turns that into the 340dp
            // cap.
            val frameRatio = photoSize.first / photoSize.second.takeIf { it > 0f }.let { if (it == null) 1f else it }
            // With a 300dp width and ratio 1.5 this gives 200dp. A portrait ratio of 0.5 gives
            // 600dp, which is clamped to 340dp.
            val baseFrameMaxHeight = (frameMax / frameRatio).coerceIn(180.dp, 340.dp)
            val baseFrameMaxHeightPx = with(density) { baseFrameMaxHeight.toPx() }
            // A single video gets a fixed width only when maxWidth is finite and positive, so an
            // unbounded constraint never becomes a width.
            val frameModifier = if (singleVideo) {
                Modifier
                    .clipToBounds()
                    .then(frameMax.takeIf { it.value.isFinite() && it > 0.dp }?.let { Modifier.width(it) } ?: Modifier)
                    .heightIn(max = baseFrameMaxHeight)
            } else {
                Modifier.heightIn(max = baseFrameMaxHeight)
            }
            Image(
                frameModifier.then(Modifier.combinedClickable(enabled = true, onClick = onTap, onLongClick = onLongPress, indication = null, interactionSource = remember { MutableInteractionSource() })),
                singleVideo,
                files,
                selectionMode,
                onFile,
                baseFrameMaxHeightPx,
                if (singleVideo) lastVideoUrl else null,
            ) { ratio ->
                val screen = with(density) { constraints.maxHeight.toDp() }
                // Media is limited to about half of the visible height and never
                // stretched horizontally beyond the bubble's maximum width.
                val frameMaxHeight = screen * 0.50f
                // The minimum is capped at the maximum so the range stays valid for coerceIn when
                // half the height is under 180dp.
                val frameMinHeight = 180.dp.coerceAtMost(frameMaxHeight)
                // A ratio of zero or less falls back to the base height, avoiding a division that
                // would yield an infinite height.
                val naturalHeight = if (ratio > 0f) frameMax / ratio else baseFrameMaxHeight
                // For example, with 800dp of available height the cap is 400dp. A ratio of 0.75 at
                // 300dp width gives 400dp, exactly at the cap.
                val frameHeight = naturalHeight.coerceIn(frameMinHeight, frameMaxHeight)
                val frameHeightPx = with(density) { frameHeight.coerceAtMost(frameMaxHeight).toPx() }
                if (singleVideo) {
                    // Keep a stable layout box even before the first frame arrives.
                    Box(Modifier.fillMaxWidth().height(frameHeight).background(Color.Black)) {
                        // onVideoSize replaces photoSize only when a dimension differs by more
                        // than one pixel. This keeps tiny reported differences from recomposing
                        // the layout.
                        Image(
                            Modifier
                                .fillMaxSize()
                                .then(if (frameHeight >= frameMaxHeight) Modifier.clipToBounds() else Modifier)
                                .then(Modifier.combinedClickable(enabled = true, onClick = onTap, onLongClick = onLongPress, indication = null, interactionSource = remember { MutableInteractionSource() })),
                            false, files, selectionMode, onFile, frameHeightPx, lastVideoUrl,
                            onVideoSize = { original ->
                                if (kotlin.math.abs(photoSize.first - original.first) > 1f || kotlin.math.abs(photoSize.second - original.second) > 1f) photoSize = original
                            },
                            onVideoLoaded = { videoLoaded = it },
                        )
                        // videoLoaded is set through onVideoLoaded. Until it is true, the spinner
                        // covers the black box.
                        if (!videoLoaded) {
                            CircularProgressIndicator(Modifier.align(Alignment.Center).size(34.dp), color = Color.White, strokeWidth = 3.dp)
                        }
                    }
                } else {
                    Box(Modifier.height(frameHeight)) {
                        val allImages = images + videos
                        // Two or more images or videos go to the collage, sized from the frame
                        // width. A single item fills the fixed-height box itself.
                        if (allImages.size > 1) {
                            MediaCollageImage(
                                Modifier.then(if (frameHeight >= frameMaxHeight) Modifier.clipToBounds() else Modifier)
                                    .combinedClickable(enabled = true, onClick = onTap, onLongClick = onLongPress, indication = null, interactionSource = remember { MutableInteractionSource() }),
                                allImages,
                                frameMax,
                            )
                        } else {
                            Image(
                                Modifier
                                    .fillMaxSize()
                                    .then(Modifier.combinedClickable(enabled = true, onClick = onTap, onLongClick = onLongPress, indication = null, interactionSource = remember { MutableInteractionSource() })),
                                false, files, selectionMode, onFile, frameHeightPx, lastVideoUrl,
                                onVideoSize = { original ->
                                    if (kotlin.math.abs(photoSize.first - original.first) > 1f || kotlin.math.abs(photoSize.second - original.second) > 1f) photoSize = original
                                },
                                onVideoLoaded = { videoLoaded = it },
                            )
                        }
                    }
                }
                if (!singleVideo) {
                    // The bottom gradient is darker when there is no caption, 0.48 against 0.34,
                    // since the timestamp then sits on the media.
                    Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = if (hasText) 0.34f else 0.48f)))))
                }
                // The reaction row is capped at frameRatio × 170dp, for example 255dp for a 1.5
                // ratio, and scrolls sideways when the chips overflow.
                Row(Modifier.align(Alignment.BottomEnd).widthIn(max = frameRatio * 170.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)) {
                    // In a group chat a list payload counts its entries. Otherwise the payload
                    // must be an Int; any other type, including a list outside a group, counts as
                    // 0.
                    reactions.forEach { (emoji, payload) ->
                        val count = if (payload is List<*> && state.chat?.group == true) payload.size else payload as? Int ?: 0
                        // Any chip opens the reaction list dialog rather than toggling that
                        // reaction.
                        Surface(onClick = { reactionsVisible = true }, shape = RoundedCornerShape(12.dp), color = Color.Black.copy(alpha = 0.55f), tonalElevation = 0.dp) {
                            Text("$emoji $count", Modifier.padding(horizontal = 5.dp, vertical = 1.dp), color = Color.White, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // The overlaid timestamp appears only when there is no caption text and, for a
                // single video, videoLoaded is true.
                if (!hasText && (!singleVideo || videoLoaded)) {
                    PhotoMessageTimestamp(time, mine, readByMany, Modifier.align(Alignment.BottomEnd))
                }
            }
        }
        // The own avatar uses the current user's display name, or an empty string when there is no
        // user.
        if (mine && state.chat?.group == true) EliAvatar(state.me?.displayName(contactNames).orEmpty(), state.me, model, 32)
    }
    // The dialog is composed outside the row, and its dismiss callback clears the flag.
    if (reactionsVisible) {
        ReactionPeople(message, model) { reactionsVisible = false }
    }
}

/**
 * Draws a dark translucent pill with the time. For the sender's own messages it adds a single
 * check, or a double check when read is true, with a content description that follows the same
 * flag.
 */
@Composable
private fun PhotoMessageTimestamp(time: String, mine: Boolean, read: Boolean, modifier: Modifier) {
    Surface(modifier.padding(6.dp), RoundedCornerShape(12.dp), Color.Black.copy(alpha = 0.62f), Color.White) {
        Row(Modifier.padding(horizontal = 7.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(time, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            if (mine) Icon(if (read) Icons.Rounded.DoneAll else Icons.Rounded.Check, if (read) "Прочитано" else "Отправлено", Modifier.size(16.dp))
        }
    }
}

/**
 * Returns the receiver unchanged when not selected. Otherwise it clips to the media card shape
 * before painting the surface colour, so the fill follows the shape, then draws a 1dp outline at
 * 80% alpha along the same shape.
 */
@Composable
fun Modifier.mediaCaptionCard(selected: Boolean): Modifier {
    if (!selected) return this
    val shape = mediaCardShape()
    val colorScheme = MaterialTheme.colorScheme
    return clip(shape).background(colorScheme.surface).border(1.dp, colorScheme.outline.copy(alpha = 0.8f), shape)
}

/**
 * Pads the text 10dp horizontally and 8dp vertically across the full width, and passes the
 * selected flag, true by default, on to ServerMessageText.
 */
@Composable
fun MediaMessageCaption(text: String, model: EliModel, selected: Boolean = true) {
    Box(Modifier.fillMaxWidth().padding(10.dp, 8.dp)) {
        ServerMessageText(text, model, selected)
    }
}
