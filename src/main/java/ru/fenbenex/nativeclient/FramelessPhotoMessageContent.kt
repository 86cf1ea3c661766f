/*
 * Lays out a media message without a bubble: a column with tap, long-press and swipe-to-reply
 * gestures holds an optional header, a card with a photo grid, stacked videos and a caption, and
 * then reaction chips. Size comes from shared state. The photo grid and video callbacks write
 * measured sizes into dimensions and videoAspects, and those values set the frame and video widths
 * on the next composition. videoControls is set only by the last video's playback, and it hides
 * that video's timestamp while the video plays.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
private fun BoxWithConstraintsScope.FramelessPhotoMessageContent(
    singleVideo: Boolean,
    files: List<JSONObject>,
    selecting: Boolean,
    onTap: () -> Unit,
    profile: State<AppState>,
    model: EliModel,
    message: JSONObject,
    longPress: () -> Unit,
    dimensions: MutableState<Pair<Float, Float>>,
    names: ContactNameDirectory,
    mine: Boolean,
    photos: List<JSONObject>,
    videos: List<JSONObject>,
    caption: Boolean,
    videoAspects: SnapshotStateMap<String, Float>,
    onFile: (JSONObject) -> Unit,
    time: String,
    read: Boolean,
    videoControls: MutableState<Boolean>,
    showReactions: MutableState<Boolean>
) {
    // Keeps the width at least 1 even when the constraints report zero, so the frame math always
    // gets a positive limit.
    val width = maxWidth.value.coerceAtLeast(1f)
    val videoAspect = videoDisplayAspect(dimensions.value.first, dimensions.value.second)
    // A single video sizes its frame from its display aspect against a height of 1. A single photo
    // uses its stored width and height. Any other mix gets a square frame as wide as the space.
    val frame = when {
        singleVideo -> fitPhotoFrame(videoAspect, 1f, width, 420f)
        files.size == 1 -> fitPhotoFrame(dimensions.value.first, dimensions.value.second, width, 420f)
        else -> width to width
    }
    // Swipe-to-reply does nothing while selecting or in a service chat. Taps and long presses
    // still reach onTap and longPress.
    val gesture = Modifier
        .width(frame.first.dp)
        .selectionTap(selecting, onTap)
        .swipeReply { if (!selecting && !isEliServicePeer(profile.value.chat?.data)) model.reply(message) }
        .combinedClickable(
            onClick = onTap,
            onLongClick = longPress
        )
    val forwarded = forwardedMessageLabel(message, names)
    // The header holds the author in group chats, the forward label, the reply preview and the pinned marker
    val header = (!mine && profile.value.chat?.group == true) || forwarded != null || message.optJSONObject("reply") != null || message.optBoolean("pinned")
    val alignment = if (mine) Alignment.End else Alignment.Start
    // Video boxes are sized by videoWidth, not by frame. A video-only header therefore matches the
    // first video's width so it lines up with the media below.
    val headerWidth = if (photos.isEmpty() && videos.isNotEmpty()) videoWidth(videoAspects, width, videos.first()) else frame.first.dp
    Column(gesture) {
            if (header) {
                Column(Modifier.width(headerWidth).align(alignment).padding(horizontal = 10.dp, vertical = 7.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    if (!mine && profile.value.chat?.group == true) {
                        Text(names.author(message), color = EliBlue, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (forwarded != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Icon(Icons.Rounded.Forward, null, Modifier.size(16.dp), tint = EliBlue)
                            Text(forwarded, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // While selecting, tapping the reply preview toggles selection instead of
                    // jumping to the quoted message.
                    message.optJSONObject("reply")?.let { reply -> ReplyPreview(reply, model, Modifier.fillMaxWidth(), onClick = { if (selecting) onTap() else model.jumpToMessage(reply.optString("id")) }, textColor = MaterialTheme.colorScheme.onSurface, accentColor = EliBlue) }
                    if (message.optBoolean("pinned")) Text("Закреплено", color = EliMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(Modifier.fillMaxWidth().mediaCaptionCard(caption)) {
                // A measured size is written back only when the message has exactly one file, and
                // the new value recomposes the frame. The timestamp sits on the photos only when
                // no video follows, because otherwise it belongs to the last video.
                if (photos.isNotEmpty()) Box(Modifier.fillMaxWidth()) { PhotoGrid(photos, model, onFile, longPress, roundBottom = caption, measuredHeight = { w, h -> if (files.size == 1) dimensions.value = w to h }); if (videos.isEmpty()) PhotoMessageTimestamp(time, mine, read, Modifier.align(Alignment.BottomEnd)) }
                videos.forEachIndexed { index, video ->
                    key(video.optString("url")) {
                        val last = index == videos.lastIndex
                        // Anything above a video adds a 2 dp gap and rounds its top corners. With
                        // one photo and two videos, both videos continue the group.
                        val continuesGroup = index > 0 || photos.isNotEmpty()
                        Box(Modifier.width(videoWidth(videoAspects, width, video)).align(alignment).padding(top = if (continuesGroup) 2.dp else 0.dp)) {
                            // For a single video the measured aspect becomes the pair (aspect, 1),
                            // which the singleVideo branch above reads back.
                            InlineMedia(video, model, { onFile(video) }, fillWidth = true, roundTop = caption && continuesGroup, roundBottom = caption, onAspect = { aspect -> videoAspects[video.optString("url")] = aspect; if (singleVideo) dimensions.value = aspect to 1f }, onPlayback = { playing -> if (last) videoControls.value = playing })
                            // The last video shows the timestamp only while its controls are
                            // hidden.
                            if (last && !videoControls.value) PhotoMessageTimestamp(time, mine, read, Modifier.align(Alignment.BottomEnd))
                        }
                    }
                }
                if (caption) MediaMessageCaption(message.optString("text"), model, !selecting)
            }
            // Reactions sit below the media card but inside the gesture column, so a long press
            // there still reaches longPress.
            message.optJSONObject("reactions")?.let { reactions -> FlowRow(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) { ReactionChips(reactions, showReactions, model, message) } }
    }
}

/**
 * Uses the aspect measured at runtime for the video's URL when there is one. Otherwise it falls
 * back to the width and height in the file JSON, which default to 0 when absent. The result is
 * limited by the same 420 bound as the frame.
 */
private fun videoWidth(videoAspects: SnapshotStateMap<String, Float>, maxWidth: Float, file: JSONObject): Dp {
    val measured = videoAspects[file.optString("url")]
    val fallback = videoDisplayAspect(file.optDouble("width", 0.0).toFloat(), file.optDouble("height", 0.0).toFloat())
    val frame = fitPhotoFrame(measured ?: fallback, 1f, maxWidth, 420f)
    return frame.first.dp
}
