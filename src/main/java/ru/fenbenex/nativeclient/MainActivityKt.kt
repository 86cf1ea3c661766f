package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@Composable
fun MessageBubble(message: JSONObject, mine: Boolean, model: EliModel, onAction: () -> Unit, onFile: (JSONObject) -> Unit, onTap: () -> Unit = {}, selectionMode: Boolean = false, selected: Boolean = false, highlighted: Boolean = false) {
    var showReactions by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    val state by model.state.collectAsStateWithLifecycle()
    // Dark mode is inferred from the theme background's luminance, so a custom light or dark
    // scheme is followed regardless of the system setting.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // A message may carry a "files" array or a single "file" object. The array wins when
    // non-empty; with neither, the list is empty.
    val files = message.objects("files").ifEmpty { listOfNotNull(message.optJSONObject("file")) }
    // The large animated emoji is used only when its code is in the catalog and
    // shouldRenderLargeEmoji accepts it; otherwise the marker is null.
    val animatedMarker = animatedEmojiCatalog.firstOrNull { it.code == messageAnimatedEmojiCode(message) }
        ?.takeIf { shouldRenderLargeEmoji(message, it.emoji) }
    val bareEmojiLayout = messageUsesBareLayout(message, animatedMarker?.emoji)
    val bubblePalette = messageBubblePalette(isDarkTheme, mine)
    // A bare emoji has no bubble behind it, so text takes the surface color instead of the palette
    // foreground.
    val plainContent = if (bareEmojiLayout) MaterialTheme.colorScheme.onSurface else androidx.compose.ui.graphics.Color(bubblePalette.foreground)
    val radius = 20.dp
    // The bottom corner on the sender's side is narrowed to 5dp, giving the bubble a tail.
    val bubbleShape = RoundedCornerShape(
        topStart = radius,
        topEnd = radius,
        bottomStart = if (mine) radius else 5.dp,
        bottomEnd = if (mine) 5.dp else radius
    )
    // The isNotEmpty check is needed because all() is true on an empty list.
    val mediaOnly = files.isNotEmpty() && files.all { it.optString("type").startsWith("video/") } && message.optString("text").isBlank()
    val singlePhoto = files.size == 1 && files.first().optString("type").startsWith("image/")
    val firstUrl = files.firstOrNull()?.optString("url")
    // Keyed on the first URL, so a different first file reseeds the size from its JSON width and
    // height. FileGroup later overwrites it with the measured size.
    var photoSize by remember(firstUrl) { mutableStateOf((files.firstOrNull()?.optDouble("width")?.toFloat() ?: 0f) to (files.firstOrNull()?.optDouble("height")?.toFloat() ?: 0f)) }
    val configuration = LocalConfiguration.current
    // For example, a 360dp screen gives 270, clamped to 260. A 150dp screen gives 60, raised to
    // 80.
    val photoMax = (configuration.screenWidthDp - 90).coerceIn(80, 260).toFloat()
    val captionedPhoto = singlePhoto && message.optString("text").isNotBlank()
    val photoDp = fitPhotoFrame(photoSize.first, photoSize.second, photoMax, 300f).first
    // This adds 8dp around an uncaptioned photo and 24dp when text follows. For example, a 200dp
    // frame without text is 208dp wide.
    val photoContentWidth = (photoDp + if (message.optString("text").isBlank()) 8f else 24f).dp
    // Computed but not applied anywhere below.
    val linkColors = ButtonDefaults.textButtonColors(contentColor = if (bareEmojiLayout) EliBlue else plainContent)
    Row(Modifier.fillMaxWidth().background(if (selected || highlighted) EliBlue.copy(.18f) else androidx.compose.ui.graphics.Color.Transparent, RoundedCornerShape(16.dp)), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp, if (mine) Alignment.End else Alignment.Start)) {
        if (selectionMode) Icon(if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, null, Modifier.size(22.dp), tint = EliBlue)
        if (!mine) if (message.optString("sender_id") != "calendar_bot") EliAvatar(LocalContactNames.current.author(message), json("avatar" to message.optString("sender_avatar"), "id" to message.optString("sender_id")), model, 32) else Surface(Modifier.size(32.dp), shape = CircleShape, color = androidx.compose.ui.graphics.Color(0xFFFFE8EB)) { Icon(Icons.Rounded.CalendarMonth, null, Modifier.padding(6.dp), tint = androidx.compose.ui.graphics.Color(0xFFB52C3A)) }
        Card(
            Modifier.weight(1f, false)
                .then(
                    if (mediaOnly) Modifier.width(
                        (LocalConfiguration.current.screenWidthDp - 90).coerceIn(80, 295).dp
                    ) else if (captionedPhoto) Modifier.width((photoMax + 24f).dp) else Modifier
                )
                .widthIn(max = if (captionedPhoto) (photoMax + 24f).dp else if (singlePhoto) photoContentWidth else if (files.size == 1 && files.first().optString("type").startsWith("audio/")) 330.dp else 295.dp)
                .selectionTap(selectionMode, onTap)
                .swipeReply { if (!selectionMode && !model.state.value.chat?.data.isEliServicePeer()) model.reply(message) }
                .combinedClickable(onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onAction() }, onClick = onTap),
            shape = bubbleShape,
            colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.Transparent, contentColor = plainContent)
        ) {
            // The body is built once so it can be placed either bare or inside the gradient box
            // below.
            val content = @Composable {
                Column(Modifier.padding(if (bareEmojiLayout) PaddingValues(0.dp) else if (singlePhoto && message.optString("text").isNotBlank()) PaddingValues(end = 20.dp) else PaddingValues(horizontal = 12.dp, vertical = 8.dp))) {
                    // A reply's quote jumps to the quoted message; while selecting it toggles the selection.
                    message.optJSONObject("reply")?.let { reply -> ReplyPreview(reply, model, Modifier.fillMaxWidth().padding(bottom = 6.dp), onClick = { if (selectionMode) onTap() else model.jumpToMessage(reply.optString("id")) }) }
                    message.optJSONObject("contact")?.let { contact -> SharedContactCard(contact, model) }
                    // The server marks its calendar notices with kind "calendar_alert"; their text is drawn as
                    // day cards instead of plain text.
                    val calendar = message.optString("kind") == "calendar_alert"
                    if (calendar) CalendarMessage(message.optString("text"), model, mine)
                    message.optJSONObject("poll")?.let { RichPollCard(message, model) }
                    message.optJSONObject("custom_sticker")?.let { sticker -> StickerView(sticker, model, Modifier.size(width = 260.dp, height = 179.dp)) }
                    val animatedEmoji = animatedMarker
                    // Any kind other than "emoji" is laid out as a sticker block with its own
                    // padding.
                    val blockSticker = animatedEmoji != null && message.messageAnimatedEmojiKind() != "emoji"
                    animatedEmoji?.let { emoji ->
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(if (blockSticker) PaddingValues(horizontal = 4.dp, vertical = 6.dp) else PaddingValues(bottom = if (message.optString("text").isBlank()) 0.dp else 8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Box(
                                Modifier
                                    .width(150.dp)
                                    .height(112.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                AnimatedEmojiImage(
                                    emoji,
                                    model,
                                    Modifier.size(136.dp),
                                    RoundedCornerShape(18.dp)
                                )
                            }
                        }
                    }
                    if (files.isNotEmpty()) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Reporting the measured size updates photoSize, which recomputes
                            // photoDp and the bubble widths above.
                            FileGroup(files, mine, model, onFile, onAction, drawUploadArchive = true) { w, h -> photoSize = w to h }
                        }
                    }
                    // Top spacing appears only when a file sits above the text. The text of an animated emoji
                    // is the emoji itself, and a calendar notice is drawn above, so neither repeats it.
                    if (message.optString("text").isNotBlank() && animatedEmoji == null && !calendar) NativeTextMessage(message.optString("text"), message.optJSONArray("entities"), onTap, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = if (files.isEmpty() && animatedEmoji == null) 0.dp else 8.dp).widthIn(max = (LocalConfiguration.current.screenWidthDp - 116).dp))
                    Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)) {
                        // Each reaction chip opens the list of who reacted. A group chat
                        // gives the reactors' ids, a private chat only their count.
                        message.optJSONObject("reactions")?.let { reactions -> reactions.keys().forEach { emoji -> Surface(onClick = { showReactions = true }, shape = RoundedCornerShape(12.dp), color = EliBlue.copy(.18f)) { Text("$emoji ${reactions.optJSONArray(emoji)?.length() ?: reactions.optInt(emoji)}", Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall) } } }
                        // The cancel control appears only on the user's own messages in a
                        // service-peer chat.
                        if (mine && model.state.value.chat?.data?.isEliServicePeer() == true) {
                            Icon(Icons.Rounded.Close, "Отмена", Modifier.size(16.dp).clickable { model.cancelBot(message.optInt("id")) }, tint = EliBlue)
                        }
                        val forwarded = message.optString("forward_from").isNotBlank()
                        // The reply icon is mirrored horizontally to mark a forwarded message.
                        if (forwarded) Icon(Icons.AutoMirrored.Rounded.Reply, null, Modifier.size(16.dp).graphicsLayer { scaleX = -1f }, tint = EliMuted)
                        if (message.optBoolean("edited")) Text("изменено", style = MaterialTheme.typography.labelSmall, color = EliMuted)
                        val time = message.optString("time").ifBlank { message.optDouble("timestamp").takeIf { it > 0 }?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((it * 1000).toLong())) }.orEmpty() }
                        if (time.isNotBlank()) Text(time, style = MaterialTheme.typography.labelSmall, color = EliMuted)
                        if (mine) DeliveryStatus(message)
                    }
                }
            }
            // A bare emoji skips the gradient and its padding.
            if (bareEmojiLayout) {
                content()
            } else {
                Box(Modifier.fillMaxWidth().background(Brush.verticalGradient(bubblePalette.background.map { androidx.compose.ui.graphics.Color(it) })).padding(horizontal = 12.dp, vertical = 8.dp)) {
                    content()
                }
            }
        }
        if (mine) EliAvatar(state.me?.displayName().orEmpty(), state.me, model, 32)
    }
    if (showReactions) {
        ReactionPeople(message, model, onDismiss = { showReactions = false })
    }
}
