/*
 * Compose screens and widgets for the messenger UI: chat message bubbles, the contact search page,
 * the group creation form, a confirm button, the call screen with its video surfaces, and the
 * incoming-call banner. Most of them read app state from EliModel's state flow, either collected
 * with collectAsStateWithLifecycle or read once through model.state.value. User actions go back
 * through model methods such as reply, jumpToMessage, search, open and createGroup. Messages and
 * users are org.json objects read with opt getters, so a missing key gives an empty string, false,
 * NaN or null instead of an exception. The call screen renders a CallState snapshot and binds its
 * buttons straight to CallEngine methods, and VideoSurface attaches an engine video track to a
 * renderer while both stay composed.
 */
@file:JvmName("MainActivityKt")

package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Headset
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.toList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Draws one chat message as a bubble with its own avatar and footer. Everything is derived from
 * the message JSON plus the theme and screen width: the sender's side, any reply quote, contact,
 * calendar, poll, sticker, animated emoji, files, text, reactions and time. mine puts the bubble
 * at the end with the own avatar, and other messages get the sender's avatar at the start. A long
 * press gives haptic feedback and then calls onAction, a tap calls onTap, and a swipe asks the
 * model to reply. onFile is handed to FileGroup for file taps.
 */
@Composable
fun MessageBubble(message: JSONObject, mine: Boolean, model: EliModel, onAction: () -> Unit, onFile: (JSONObject) -> Unit, onTap: () -> Unit = {}, selectionMode: Boolean = false, selected: Boolean = false, highlighted: Boolean = false) {
    // True while the reactors sheet is open. Any reaction chip sets it, and ReactionPeople's
    // onDismiss clears it.
    var showReactions by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // Collected with the lifecycle here, but only used for the own avatar after the bubble.
    val state by model.state.collectAsStateWithLifecycle()
    // The dark palette is chosen from the theme's background luminance, not from a system setting,
    // so a light background below 0.5 luminance still counts as light.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Prefers the "files" list. When that is empty it falls back to a single "file" object, and
    // listOfNotNull gives an empty list when neither exists.
    val files = message.objects("files").ifEmpty { listOfNotNull(message.optJSONObject("file")) }
    // Picks the first catalog entry whose code matches the message's animated emoji code, then
    // keeps it only if shouldRenderLargeEmoji accepts that emoji. Otherwise it is null and the
    // message is drawn without the large emoji.
    val animatedMarker = animatedEmojiCatalog.firstOrNull { it.code == messageAnimatedEmojiCode(message) }
        ?.takeIf { shouldRenderLargeEmoji(message, it.emoji) }
    // In the bare layout the bubble gets no gradient and no padding, and its text uses the theme's
    // onSurface color instead of the palette foreground.
    val bareEmojiLayout = messageUsesBareLayout(message, animatedMarker?.emoji)
    val bubblePalette = messageBubblePalette(isDarkTheme, mine)
    val plainContent = if (bareEmojiLayout) MaterialTheme.colorScheme.onSurface else androidx.compose.ui.graphics.Color(bubblePalette.foreground)
    val radius = 20.dp
    // Three corners are rounded at 20dp. The bottom corner on the sender's side is cut to 5dp:
    // bottom-end for own messages, bottom-start for others.
    val bubbleShape = RoundedCornerShape(
        topStart = radius,
        topEnd = radius,
        bottomStart = if (mine) radius else 5.dp,
        bottomEnd = if (mine) 5.dp else radius
    )
    // True only with at least one file, every file a video, and no text. The isNotEmpty check
    // stops all() from returning true for an empty list.
    val mediaOnly = files.isNotEmpty() && files.all { it.optString("type").startsWith("video/") } && message.optString("text").isBlank()
    val singlePhoto = files.size == 1 && files.first().optString("type").startsWith("image/")
    val firstUrl = files.firstOrNull()?.optString("url")
    // Keyed on the first file's URL, so a new first file resets the size. It starts from the JSON
    // width and height, and FileGroup's measured size later overwrites it through the callback.
    var photoSize by remember(firstUrl) { mutableStateOf((files.firstOrNull()?.optDouble("width")?.toFloat() ?: 0f) to (files.firstOrNull()?.optDouble("height")?.toFloat() ?: 0f)) }
    val configuration = LocalConfiguration.current
    // Photo width bound: screen width minus 90dp, clamped to 80..260. A 360dp screen gives 270,
    // clamped to 260. A 150dp screen gives 60, raised to 80.
    val photoMax = (configuration.screenWidthDp - 90).coerceIn(80, 260).toFloat()
    val captionedPhoto = singlePhoto && message.optString("text").isNotBlank()
    // Only the first component of fitPhotoFrame's result is used, with photoMax and 300 as its
    // bounds.
    val photoDp = fitPhotoFrame(photoSize.first, photoSize.second, photoMax, 300f).first
    // Adds 8dp of room without a caption and 24dp with one. A 200dp photo frame gives 208dp or
    // 224dp.
    val photoContentWidth = (photoDp + if (message.optString("text").isBlank()) 8f else 24f).dp
    // Computed but not applied anywhere below.
    val linkColors = ButtonDefaults.textButtonColors(contentColor = if (bareEmojiLayout) EliBlue else plainContent)
    // The whole row is tinted while the message is selected or highlighted. spacedBy with End or
    // Start alignment pushes own messages right and others left.
    Row(Modifier.fillMaxWidth().background(if (selected || highlighted) EliBlue.copy(.18f) else androidx.compose.ui.graphics.Color.Transparent, RoundedCornerShape(16.dp)), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp, if (mine) Alignment.End else Alignment.Start)) {
        if (selectionMode) Icon(if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, null, Modifier.size(22.dp), tint = EliBlue)
        // Other people's messages get the sender's avatar. Messages whose sender_id is
        // "calendar_bot" get a fixed circle with a calendar icon instead.
        if (!mine) if (message.optString("sender_id") != "calendar_bot") EliAvatar(LocalContactNames.current.author(message), json("avatar" to message.optString("sender_avatar"), "id" to message.optString("sender_id")), model, 32) else Surface(Modifier.size(32.dp), shape = CircleShape, color = androidx.compose.ui.graphics.Color(0xFFFFE8EB)) { Icon(Icons.Rounded.CalendarMonth, null, Modifier.padding(6.dp), tint = androidx.compose.ui.graphics.Color(0xFFB52C3A)) }
        // weight(1f, false) lets the card shrink to its content. Video-only messages get a fixed
        // width of screen minus 90, clamped to 80..295dp. Captioned photos get photoMax + 24. The
        // max width then falls through: captioned photo, single photo, single audio file at 330dp,
        // otherwise 295dp. The gesture chain adds the selection tap, a swipe that replies unless
        // selecting or the chat is a service peer, then long press and click.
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
            // The bubble body is built once as a lambda, so the bare and gradient layouts below
            // place the same children.
            val content = @Composable {
                // Padding depends on the layout: none when bare, only an end inset for a captioned
                // single photo, and 12 by 8dp otherwise.
                Column(Modifier.padding(if (bareEmojiLayout) PaddingValues(0.dp) else if (singlePhoto && message.optString("text").isNotBlank()) PaddingValues(end = 20.dp) else PaddingValues(horizontal = 12.dp, vertical = 8.dp))) {
                    // A reply's quote jumps to the quoted message; while selecting it toggles the selection.
                    message.optJSONObject("reply")?.let { reply -> ReplyPreview(reply, model, Modifier.fillMaxWidth().padding(bottom = 6.dp), onClick = { if (selectionMode) onTap() else model.jumpToMessage(reply.optString("id")) }) }
                    // A shared contact is drawn as a card above any other content.
                    message.optJSONObject("contact")?.let { contact -> SharedContactCard(contact, model) }
                    // The server marks its calendar notices with kind "calendar_alert"; their text is drawn as
                    // day cards instead of plain text.
                    val calendar = message.optString("kind") == "calendar_alert"
                    if (calendar) CalendarMessage(message.optString("text"), model, mine)
                    // The poll card receives the whole message, not just the "poll" object.
                    message.optJSONObject("poll")?.let { RichPollCard(message, model) }
                    // Custom stickers are drawn at a fixed 260 by 179dp.
                    message.optJSONObject("custom_sticker")?.let { sticker -> StickerView(sticker, model, Modifier.size(width = 260.dp, height = 179.dp)) }
                    val animatedEmoji = animatedMarker
                    // Any kind other than "emoji" counts as a block sticker and gets symmetric
                    // padding. A plain emoji only gets bottom space when text follows it.
                    val blockSticker = animatedEmoji != null && message.messageAnimatedEmojiKind() != "emoji"
                    animatedEmoji?.let { emoji ->
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(if (blockSticker) PaddingValues(horizontal = 4.dp, vertical = 6.dp) else PaddingValues(bottom = if (message.optString("text").isBlank()) 0.dp else 8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // A fixed 150 by 112dp frame centers the 136dp image, so every large
                            // emoji takes the same space.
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
                    // Files are centered. The size callback writes photoSize, which recomputes the
                    // photo frame and card widths on the next recomposition.
                    if (files.isNotEmpty()) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            FileGroup(files, mine, model, onFile, onAction, drawUploadArchive = true) { w, h -> photoSize = w to h }
                        }
                    }
                    // Top spacing appears only when a file sits above the text. The text of an animated emoji
                    // is the emoji itself, and a calendar notice is drawn above, so neither repeats it.
                    if (message.optString("text").isNotBlank() && animatedEmoji == null && !calendar) NativeTextMessage(message.optString("text"), message.optJSONArray("entities"), onTap, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = if (files.isEmpty() && animatedEmoji == null) 0.dp else 8.dp).widthIn(max = (LocalConfiguration.current.screenWidthDp - 116).dp))
                    // The footer holds reactions, the cancel icon, the forwarded mark, the edited
                    // label, the time and the delivery status, all aligned to the end.
                    Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)) {
                        // Each reaction chip opens the list of who reacted. A group chat
                        // gives the reactors' ids, a private chat only their count.
                        message.optJSONObject("reactions")?.let { reactions -> reactions.keys().forEach { emoji -> Surface(onClick = { showReactions = true }, shape = RoundedCornerShape(12.dp), color = EliBlue.copy(.18f)) { Text("$emoji ${reactions.optJSONArray(emoji)?.length() ?: reactions.optInt(emoji)}", Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall) } } }
                        // This reads the current chat once from model.state.value. The cancel icon
                        // appears only on own messages in a service peer chat and passes the
                        // message's numeric id to cancelBot.
                        if (mine && model.state.value.chat?.data?.isEliServicePeer() == true) {
                            Icon(Icons.Rounded.Close, "Отмена", Modifier.size(16.dp).clickable { model.cancelBot(message.optInt("id")) }, tint = EliBlue)
                        }
                        // Any non-blank forward_from marks the message as forwarded. Its reply
                        // icon is flipped horizontally by scaleX = -1.
                        val forwarded = message.optString("forward_from").isNotBlank()
                        if (forwarded) Icon(Icons.AutoMirrored.Rounded.Reply, null, Modifier.size(16.dp).graphicsLayer { scaleX = -1f }, tint = EliMuted)
                        if (message.optBoolean("edited")) Text("изменено", style = MaterialTheme.typography.labelSmall, color = EliMuted)
                        // A preformatted "time" wins. Otherwise "timestamp" is taken as seconds,
                        // multiplied by 1000 and formatted as HH:mm in the default locale, so 1.5
                        // becomes 1500 ms. A missing (NaN) or non-positive timestamp fails the > 0
                        // test and yields an empty string, which hides the label.
                        val time = message.optString("time").ifBlank { message.optDouble("timestamp").takeIf { it > 0 }?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((it * 1000).toLong())) }.orEmpty() }
                        if (time.isNotBlank()) Text(time, style = MaterialTheme.typography.labelSmall, color = EliMuted)
                        if (mine) DeliveryStatus(message)
                    }
                }
            }
            // The bare layout draws the content directly on the row's background.
            if (bareEmojiLayout) {
                content()
            } else {
                // Palette colors become a vertical gradient. This box's 12 by 8dp padding adds to
                // the inner column's own padding.
                Box(Modifier.fillMaxWidth().background(Brush.verticalGradient(bubblePalette.background.map { androidx.compose.ui.graphics.Color(it) })).padding(horizontal = 12.dp, vertical = 8.dp)) {
                    content()
                }
            }
        }
        // Own messages show the signed-in user's avatar on the trailing side, named from state.me.
        if (mine) EliAvatar(state.me?.displayName().orEmpty(), state.me, model, 32)
    }
    // The reactors sheet sits outside the row, so it is not clipped by the bubble.
    if (showReactions) {
        ReactionPeople(message, model, onDismiss = { showReactions = false })
    }
}

// Search dialog: its remembered search state, the debounced user search
// and the list of requests, contacts and found users.
@Composable
internal fun SearchDialog(model: EliModel, onDismiss: () -> Unit) {
    // These states survive recomposition but reset when the dialog leaves composition.
    val query = remember { mutableStateOf("") }
    val users = remember { mutableStateOf(listOf<JSONObject>()) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val appState by model.state.collectAsStateWithLifecycle()
    // Keyed on the raw query, so every keystroke cancels the previous run and restarts it. The
    // results, error and loading flag are cleared first. Queries shorter than 2 trimmed characters
    // stop there, so "a" never searches and "ab" searches after the delay.
    LaunchedEffect(query.value) {
        users.value = emptyList()
        error.value = ""
        loading.value = false
        if (query.value.trim().length < 2) return@LaunchedEffect
        // Debounce typing before searching
        delay(350)
        loading.value = true
        // The cancellation exception from a newer keystroke is rethrown so it is not shown as an
        // error. Other failures are reported to incidents and shown through userFacingError.
        // finally clears the spinner in both cases.
        try {
            users.value = model.search(query.value.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model.app.incidents.capture(e)
            error.value = userFacingError(e)
        } finally {
            loading.value = false
        }
    }
    FullPage("Контакты", onDismiss) { padding ->
        Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(20.dp), singleLine = true, label = { Text("Поиск пользователей") }, shape = RoundedCornerShape(18.dp), leadingIcon = { Icon(Icons.Default.Search, "Поиск") }, trailingIcon = { if (query.value.isNotEmpty()) IconButton(onClick = { query.value = "" }) { Icon(Icons.Default.Close, "Очистить") } })
            // Direct (non-group) chats filtered case-insensitively by name, email or username. The
            // query is used untrimmed here, and a blank query keeps all of them.
            val homeContacts = appState.chats.filter { !it.group && (query.value.isBlank() || it.name.contains(query.value, ignoreCase = true) || it.data.optString("email").contains(query.value, ignoreCase = true) || it.data.optString("username").contains(query.value, ignoreCase = true)) }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
                // Pending requests are listed only while the query is blank, incoming first and
                // then outgoing. Each header appears only when its list is non-empty.
                if (query.value.isBlank()) {
                    for ((direction, title) in listOf("incoming" to "Входящие заявки", "outgoing" to "Исходящие заявки")) {
                        val requests = appState.requests.filter { it.optString("direction") == direction }
                        if (requests.isNotEmpty()) {
                            item { Text(title, color = EliPalette.Muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                        }
                        items(requests) { request -> RequestRow(request, direction, model) }
                    }
                }
                if (homeContacts.isNotEmpty()) {
                    item { Text("Ваши контакты", color = EliPalette.Muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                }
                // Each contact shows its email, or the chat id when the email is missing. Tapping
                // opens the chat and then closes the page.
                items(homeContacts, key = { it.key }) { chat -> ContactRow(chat.name, chat.data.optString("email", chat.id), null) { model.open(chat); onDismiss() } }
                if (loading.value) {
                    item { LoadingBlock("Поиск пользователей") }
                }
                if (error.value.isNotBlank()) {
                    item { Text(error.value, color = EliPalette.Danger, modifier = Modifier.padding(20.dp)) }
                }
                // Found users that are not already direct contacts
                val foundUsers = users.value.filter { user -> appState.chats.none { !it.group && it.id == user.optString("id") } }
                if (foundUsers.isNotEmpty()) {
                    item { Text("Найденные пользователи", color = EliPalette.Muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                }
                // The subtitle falls back from email to username. The click handler is remembered
                // per model and user, so it is not rebuilt on each recomposition.
                items(foundUsers, key = { it.optString("id") }) { user -> ContactRow(user.displayName(), user.stringValue("email").ifBlank { user.stringValue("username") }, user.userAvatar(), remember(model, user) { SearchContactRequest(model, user, onDismiss) }) }
                // The empty-state text appears only when nothing else is listed and no search is
                // loading or failed. Its wording depends on whether the trimmed query reached the
                // 2-character minimum.
                if (homeContacts.isEmpty() && foundUsers.isEmpty() && !loading.value && error.value.isBlank()) {
                    item { Text(if (query.value.trim().length < 2) "Нет запросов" else "Нет найденных пользователей", color = EliPalette.Muted, modifier = Modifier.padding(20.dp)) }
                }
            }
        }
    }
}

// Full-page form that creates a group from a name and a set of chosen contacts.
@Composable
internal fun GroupDialog(chats: List<Chat>, model: EliModel, onDismiss: () -> Unit) {
    // Group name, kept as typed. It gates the create button below.
    var name by remember { mutableStateOf("") }
    // Selection holds the contacts' user ids (Chat.id), which the request sends as member_ids.
    // Each toggle replaces the whole immutable set, so the state write triggers recomposition of
    // the counter, rows and button.
    val sel = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The form is a full page. FullPage's padding is applied and its insets are consumed so the
    // content does not pad them twice.
    FullPage(title = "Новая группа", onDismiss = onDismiss) { pad ->
        Column(Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize().padding(horizontal = 20.dp)) {
            OutlinedTextField(name, { name = it }, label = { Text("Название группы") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), shape = RoundedCornerShape(16.dp))
            // Reads the selection set's size, so it updates on every toggle.
            Text("Участники: ${sel.value.size}", color = EliMuted, modifier = Modifier.padding(bottom = 12.dp))
            // weight(1f) lets the list take the space between the name field and the button, which
            // keeps the button at the bottom.
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by chat key, so keys must be unique; a selected id stays
                // selected if the list reorders.
                items(chats, key = { it.key }) { c ->
                    val on = sel.value.contains(c.id)
                    // The row click and the checkbox run the same toggle, so tapping either adds
                    // or removes the id once.
                    ListItem(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { sel.value = if (on) sel.value - c.id else sel.value + c.id },
                        leadingContent = { EliAvatar(c.name, c.data, model, 42) },
                        headlineContent = { Text(c.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingContent = { Checkbox(on, { sel.value = if (on) sel.value - c.id else sel.value + c.id }, colors = CheckboxDefaults.colors(checkedColor = EliAccent)) },
                        colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent)
                    )
                }
            }
            // Only a blank name disables this; an empty selection is still submitted. The name is
            // passed untrimmed, and the ids go in the order they were picked.
            Button({ model.createGroup(name, sel.value.toList()); onDismiss() }, enabled = name.isNotBlank(), modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp).height(50.dp)) { Text("Создать группу") }
        }
    }
}

/**
 * A text button that asks a yes/no question in an AlertDialog before acting. onConfirm runs only
 * from the yes button, after the dialog has been hidden. Dismissing or answering no just hides it.
 */
@Composable
fun ConfirmButton(label: String, question: String, onConfirm: () -> Unit) {
    // Dialog visibility. It resets when the button leaves composition.
    var show by remember { mutableStateOf(false) }
    TextButton(onClick = { show = true }) { Text(label) }
    if (show) AlertDialog(
        onDismissRequest = { show = false },
        text = { Text(question) },
        confirmButton = { TextButton(onClick = { show = false; onConfirm() }) { Text(strings.yes) } },
        dismissButton = { TextButton(onClick = { show = false }) { Text(strings.no) } },
    )
}

/**
 * Hosts the call screen in a full-screen dialog with a forced dark theme. Back and dismiss
 * requests minimize the call instead of ending it, and clicks outside are ignored. Platform width
 * and window insets are turned off, so the content spans the screen and applies safeDrawingPadding
 * itself.
 */
@Composable
internal fun CallDialog(
    call: CallState,
    engine: CallEngine,
    model: EliModel,
    onAccept: () -> Unit,
    onClose: () -> Unit,
    onMinimize: () -> Unit,
) {
    Dialog(
        onDismissRequest = onMinimize,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        EliTheme(darkTheme = true) {
            CallDialogContent(call, engine, model, onAccept, onClose, onMinimize)
        }
    }
}

/**
 * A 62dp round call button with its label below.
 */
@Composable
private fun CallControl(icon: ImageVector, label: String, active: Boolean, color: Color? = null, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An explicit color overrides the active/inactive palette
        val bg = color ?: if (active) eliBlue else eliPanel
        // Content is onPrimary only on the active blue background. An explicit color or the
        // inactive panel gets white.
        val fg = if (active && color == null) MaterialTheme.colorScheme.onPrimary else Color.White
        FilledIconButton(onClick = onClick, modifier = Modifier.size(62.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = bg, contentColor = fg)) {
            Icon(icon, label, modifier = Modifier.size(27.dp))
        }
        Text(label, color = eliMuted, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The call screen: the remote video (or the peer's avatar) with the own camera in a corner, the
 * name and status, and the controls of the phase: accept and decline while the call rings in, the
 * engine's mute, speaker, audio route, camera and hang-up buttons otherwise.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun CallDialogContent(call: CallState, engine: CallEngine, model: EliModel, onAccept: () -> Unit, onClose: () -> Unit, onMinimize: () -> Unit) {
    // True while the audio route picker is open. The Headset button sets it, and the picker's
    // dismiss clears it.
    var audioRoutes by remember { mutableStateOf(false) }
    // The tracks are read again whenever the engine bumps mediaRevision for a new remote track.
    val remote = remember(call.mediaRevision, call.phase) { engine.remoteVideo }
    // The own camera track is re-read on the same keys as the remote one.
    val local = remember(call.mediaRevision, call.phase) { engine.localVideo }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Remote video fills the screen. The own camera, when video is on, is drawn mirrored as a
        // 112 by 160dp tile in the top-end corner inside the safe area.
        if (call.video && remote != null) VideoSurface(remote, engine.egl, false, Modifier.fillMaxSize())
        if (call.video && call.camera && local != null) VideoSurface(local, engine.egl, true, Modifier.safeDrawingPadding().padding(16.dp).size(112.dp, 160.dp).align(Alignment.TopEnd))
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onClick = onMinimize, modifier = Modifier.align(Alignment.Start)) { Icon(Icons.Rounded.KeyboardArrowDown, "Свернуть", tint = Color.White) }
            // Without remote video the peer's avatar is shown. The peer is looked up among direct
            // chats by call.peer, and a minimal id and name object is used when no chat matches.
            if (!(call.video && remote != null)) {
                val person = model.state.value.chats.firstOrNull { !it.group && it.id == call.peer }?.data ?: json("id" to call.peer, "name" to call.name)
                EliAvatar(call.name, person, model, 112)
            }
            Text(call.name, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 16.dp))
            // An empty status falls back to a label for a video call or a voice call.
            Text(call.status.ifBlank { if (call.video) "Видеозвонок" else "Звонок" }, color = eliMuted, textAlign = TextAlign.Center)
            // This empty weighted box pushes the controls to the bottom of the column.
            Box(Modifier.weight(1f))
            // The incoming phase shows only decline and accept. Every other phase shows the
            // in-call controls.
            if (call.phase == "incoming") FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallControl(Icons.Rounded.CallEnd, "Отклонить", false, Color(0xFFC83D54), onClose)
                CallControl(if (call.video) Icons.Rounded.Videocam else Icons.Rounded.Call, "Принять", false, Color(0xFF168457), onAccept)
            } else FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The mute button is highlighted while muted. The camera button below is
                // highlighted while the camera is off, so highlight means "something is disabled".
                CallControl(if (call.muted) Icons.Rounded.MicOff else Icons.Rounded.Mic, if (call.muted) "Включить микрофон" else "Выключить микрофон", call.muted, onClick = engine::mute)
                CallControl(Icons.Rounded.VolumeUp, "Динамик", call.speaker, onClick = engine::speaker)
                CallControl(Icons.Rounded.Headset, "Звук", false) { audioRoutes = true }
                if (call.video) {
                    CallControl(if (call.camera) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff, if (call.camera) "Выключить камеру" else "Включить камеру", !call.camera, onClick = engine::camera)
                    CallControl(Icons.Rounded.Cameraswitch, "Сменить камеру", false, onClick = engine::switchCamera)
                }
                CallControl(Icons.Rounded.CallEnd, "Завершить", false, Color(0xFFC83D54), onClose)
            }
        }
    }
    // The picker is given the engine's routing and closes itself through the callback.
    if (audioRoutes) CallAudioPicker(engine.routing) { audioRoutes = false }
}

/**
 * Draws a WebRTC video track: the renderer is made in the engine's EGL context, the track feeds it
 * while both are in composition, and VideoSurfaceDisposable detaches it when either changes.
 */
@Composable
internal fun VideoSurface(track: VideoTrack, egl: EglBase, mirror: Boolean, modifier: Modifier) {
    // Holds the renderer made in the factory. Writing it restarts the effect below, so the track
    // is attached only once the view exists.
    val renderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                // Shares the engine's EGL context so frames from the track can be drawn here. No
                // renderer events listener is passed.
                init(egl.eglBaseContext, null)
                setMirror(mirror)
                setEnableHardwareScaler(true)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // Publishes the view to the effect right after it is configured.
                renderer.value = this
            }
        },
        modifier = modifier,
        onRelease = { it.release() },
    )
    // Keyed on the track and the renderer. A new track or view disposes the old binding before the
    // new sink is added. On the first composition the renderer is still null, so no sink is added.
    DisposableEffect(track, renderer.value) {
        val target = renderer.value
        target?.let(track::addSink)
        // Its result is the effect's dispose handle, built from the track, the possibly null
        // renderer and this scope.
        VideoSurfaceDisposable(track, target, this)
    }
}

/**
 * A compact card that offers decline and accept for an incoming call, showing the caller's name
 * and whether the call is video. Both buttons share the row equally through weight(1f).
 */
@Composable
internal fun IncomingOverlay(call: CallState, onAccept: () -> Unit, onReject: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().neonOutline(RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        color = eliPanel,
        tonalElevation = 8.dp,
        shadowElevation = 8.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(if (call.video) Icons.Rounded.Videocam else Icons.Rounded.Call, null, tint = eliBlue)
                Column(Modifier.weight(1f)) {
                    Text(call.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(if (call.video) "Входящий видеозвонок" else "Входящий звонок", style = MaterialTheme.typography.bodySmall, color = eliMuted)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onReject, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC83D54))) {
                    Icon(Icons.Rounded.Close, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Отклонить")
                }
                Button(onClick = onAccept, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF168457))) {
                    Icon(Icons.Rounded.Call, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Принять")
                }
            }
        }
    }
}

// State setters used by the callbacks of AuthScreen and ChatApp.
private fun authScreenSet2(state: MutableState<String>, value: String) { state.value = value }

/**
 * Each of these writes the value straight into the given MutableState. Compose then recomposes
 * whatever read that state.
 */
private fun authScreenSet8(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet11(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet14(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet17(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet20(state: MutableState<String>, value: String) { state.value = value }

private fun authScreenSet23(state: MutableState<String>, value: String) { state.value = value }

/**
 * Same write-through pattern, internal so other files of the module can call it.
 */
internal fun chatAppSet38(state: MutableState<String>, value: String) { state.value = value }

internal fun chatAppSet41(state: MutableState<String>, value: String) { state.value = value }

/**
 * Writes a nullable chat. Passing null clears it.
 */
internal fun chatAppSet44(state: MutableState<Chat?>, value: Chat?) { state.value = value }

internal fun chatAppSet53(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

private fun chatAppSet56(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun chatAppSet62(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

/**
 * Replaces the whole set. The write only triggers readers when the new set differs from the old
 * one.
 */
internal fun chatAppSet68(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

internal fun chatAppSet71(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

// Small state setters and getters used by the chat screen, the message bubble and the dialogs.
private fun chatAppLambda77(state: MutableState<String>, s: String) {
    // Plain write. No trimming or validation is applied to the string.
    state.value = s
}

private fun chatAppLambda80(state: MutableState<String>, s: String) {
    state.value = s
}

private fun chatAppLambda89(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Accepts null, which clears the stored object.
 */
private fun chatAppLambda98(state: MutableState<JSONObject?>, obj: JSONObject?) {
    state.value = obj
}

private fun chatAppLambda100(state: State<Boolean>): Boolean {
    // A read inside composition subscribes the caller to later changes of this state.
    return state.value
}

private fun chatAppLambda99(state: State<Int>): Int {
    return state.value
}

private fun messageBubbleLambda189(state: State<AppState>): AppState {
    // Returns the current snapshot of the app state without copying it.
    return state.value
}

private fun messageBubbleLambda197(state: MutableState<Pair<Float, Float>?>, pair: Pair<Float, Float>?) {
    // A null pair clears the stored size.
    state.value = pair
}

private fun contactDialogLambda208(state: MutableState<String>, s: String) {
    state.value = s
}

private fun searchDialogLambda217(state: MutableState<String>, s: String) {
    state.value = s
}

private fun searchDialogLambda220(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    // Replaces the list reference. Readers see the change only through this new value, not through
    // edits to the old list.
    state.value = list
}

private fun searchDialogLambda223(state: MutableState<String>, s: String) {
    state.value = s
}

private fun searchDialogLambda227(state: State<AppState>): AppState {
    return state.value
}

private fun groupDialogLambda232(state: MutableState<String>, s: String) {
    state.value = s
}

private fun groupDialogLambda235(state: MutableState<Set<String>>, set: Set<String>) {
    // Stores the given set as is. Callers pass a new set for each change.
    state.value = set
}

internal fun setPollQuestion(state: MutableState<String>, s: String) {
    // Writes the poll question exactly as typed.
    state.value = s
}

internal fun setPollError(state: MutableState<String>, s: String) {
    // Stores the poll error text. An empty string is how the callers' blank checks read "no
    // error".
    state.value = s
}

private fun videoSurfaceLambda257(state: MutableState<SurfaceViewRenderer?>, renderer: SurfaceViewRenderer?) {
    // Stores the renderer, or null, so effects keyed on this state run again.
    state.value = renderer
}
