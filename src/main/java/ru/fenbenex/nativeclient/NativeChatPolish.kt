package ru.fenbenex.nativeclient

import android.os.Build
import android.util.DisplayMetrics
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Renders nothing at all while the soft keyboard reports any bottom inset, so the tab bar never
 * floats above the IME. Otherwise it draws a fading backdrop and places the bar on top of it.
 */
@Composable
fun FloatingNavigation(selectedIndex: Int, tabCount: Int, onSelect: (Int) -> Unit) {
    if (WindowInsets.ime.getBottom(LocalDensity.current) > 0) return
    // Dark backgrounds (luminance below 0.5) fade toward black and light ones toward white, so the
    // backdrop blends into the current theme.
    val fadeColor = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color.Black else Color.White
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
        // The canvas matches the height that the inner bar box gives the outer box. It runs from
        // fully transparent at the top to fully opaque from 82% downward, so content scrolling
        // underneath fades out instead of being cut off.
        Canvas(Modifier.matchParentSize()) {
            drawRect(
                Brush.verticalGradient(
                    0f to fadeColor.copy(alpha = 0f),
                    0.18f to fadeColor.copy(alpha = 0.04f),
                    0.38f to fadeColor.copy(alpha = 0.23f),
                    0.60f to fadeColor.copy(alpha = 0.62f),
                    0.82f to fadeColor,
                    1f to fadeColor,
                )
            )
        }
        // The 24dp top padding leaves room for the gradient to fade in before the bar begins. The
        // bar is capped at 440dp wide, kept above the system navigation bar, and centred by the
        // outer box's BottomCenter alignment.
        Box(
            Modifier
                .padding(top = 24.dp)
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) { EliBottomNavigation(selectedIndex, tabCount, onSelect) }
    }
}

/**
 * Uses the message's "files" list. When that list is empty, it falls back to a one-item list made
 * from the single "file" object, or to an empty list if neither key exists.
 */
fun replyFiles(message: JSONObject): List<JSONObject> = message.objects("files").ifEmpty { message.optJSONObject("file")?.let { listOf(it) }.orEmpty() }
/**
 * Gives the non-blank text when there is one. Otherwise it picks a label by content in a fixed
 * order: sticker, poll, contact, then the first attachment. Example: blank text with a first file
 * of type "audio/ogg" gives "Аудиосообщение".
 */
fun replySummary(message: JSONObject): String {
    val files = replyFiles(message)
    return message.optString("text").ifBlank {
        when {
            message.optJSONObject("custom_sticker") != null -> "Стикер"
            message.optJSONObject("poll") != null -> "Опрос"
            message.optJSONObject("contact") != null -> "Контакт"
            // Reached only when there is no sticker, poll or contact, so a message with no
            // attachments at all gets the generic label.
            files.isEmpty() -> "Сообщение"
            else -> {
                // Only the first attachment decides the label. An unrecognised MIME type shows the
                // file name, or "Файл" when the name key is absent.
                val mime = files.first().optString("type")
                when {
                    mime.startsWith("image/") -> "Фото"
                    mime.startsWith("video/") -> "Видео"
                    mime.startsWith("audio/") -> "Аудиосообщение"
                    else -> files.first().optString("name", "Файл")
                }
            }
        }
    }
}

/**
 * Shows a compact quote card: an accent stripe, an optional thumbnail or type icon for the first
 * attachment, then an author line above the replySummary text.
 */
@Composable
fun ReplyPreview(
    message: JSONObject,
    model: EliModel,
    modifier: Modifier = Modifier,
    title: String? = null,
    onClick: (() -> Unit)? = null,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    accentColor: Color = eliBlue,
) {
    val files = replyFiles(message)
    // The surface becomes clickable only when onClick is given; with no callback it takes no
    // clicks.
    Surface(
        modifier.then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier),
        shape = RoundedCornerShape(10.dp),
        color = accentColor.copy(alpha = .17f),
    ) {
        Row(Modifier.heightIn(min = 48.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(3.dp).height(44.dp).background(accentColor))
            files.firstOrNull()?.let { file ->
                val mime = file.optString("type")
                // Images get a 38dp cropped preview loaded through the model's API URL, and other
                // types get a tinted icon. A message with no attachments shows neither.
                if (mime.startsWith("image/")) {
                    AsyncImage(model.api.url(file.previewAttachmentPath()).toString(), contentDescription = "Фото в ответе", modifier = Modifier.size(38.dp).clip(RoundedCornerShape(7.dp)), contentScale = ContentScale.Crop)
                } else {
                    Icon(when { mime.startsWith("video/") -> Icons.Rounded.Videocam; mime.startsWith("audio/") -> Icons.Rounded.GraphicEq; else -> Icons.Rounded.InsertDriveFile }, null, Modifier.size(28.dp), tint = eliBlue)
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 4.dp, vertical = 6.dp)) {
                // An explicit title takes precedence over the author name from the local contact
                // names. If the chosen text is blank, the card shows "Ответ".
                Text(
                    text = (title ?: LocalContactNames.current.author(message)).ifBlank { "Ответ" },
                    style = MaterialTheme.typography.labelMedium,
                    color = accentColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(replySummary(message), style = MaterialTheme.typography.bodySmall, color = contentColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Opens the sheet fully expanded, because partial expansion is skipped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReactionPeople(message: JSONObject, model: EliModel, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = eliPanel) {
        ReactionPeopleContent(message, model)
    }
}

/**
 * Loads the users who reacted to a message and lists them under emoji filter chips. When onClose
 * is given, a back button appears, so the same content can be used outside the bottom sheet.
 */
@Composable
fun ReactionPeopleContent(message: JSONObject, model: EliModel, onClose: (() -> Unit)? = null) {
    val names = LocalContactNames.current
    val messageId = message.optString("id")
    // The user list, loading and failed states are reset when the message id changes. The
    // selected-emoji state is remembered without a key.
    var users by remember(messageId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember(messageId) { mutableStateOf(true) }
    var failed by remember(messageId) { mutableStateOf(false) }
    var selectedEmoji by remember { mutableStateOf("") }
    // Runs again when the message id changes. Cancellation is rethrown so that leaving composition
    // stops the request rather than being recorded as a failure. Any other error sets failed and
    // is captured as an incident, and loading turns off in every case.
    LaunchedEffect(message.optString("id")) {
        try { users = model.api.request("/messages/${message.getString("id")}/reaction-users").objects("users") }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) { failed = true; model.app.incidents.capture(error) }
        finally { loading = false }
    }
    // Flattens every user's "emojis" array into one list, so a user with several reactions counts
    // toward each chip. Example: users with [x] and [x, y] give the counts x=2 and y=1.
    val emojis = users.flatMap { user -> user.optJSONArray("emojis")?.let { array -> (0 until array.length()).map(array::optString) }.orEmpty() }
    val counts = emojis.groupingBy { it }.eachCount()
    Column(Modifier.navigationBarsPadding().padding(horizontal = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onClose != null) {
                IconButton(onClose) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад") }
            }
            Text("Реакции", style = MaterialTheme.typography.titleLarge)
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // This chip counts users rather than reactions. An empty selectedEmoji means no filter
            // is applied.
            FilterChip(selected = selectedEmoji.isEmpty(), onClick = { selectedEmoji = "" }, label = { Text("Все · ${users.size}") })
            counts.forEach { (emoji, count) -> FilterChip(selected = selectedEmoji == emoji, onClick = { selectedEmoji = emoji }, label = { Text("$emoji $count") }) }
        }
        if (loading) CircularProgressIndicator(Modifier.size(24.dp))
        if (failed) Text("Не удалось загрузить список. Попробуйте снова.", color = eliMuted)
        // Shown only after a successful load that returned no users.
        if (!loading && !failed && users.isEmpty()) Text("Пока нет реакций", Modifier.padding(vertical = 20.dp), color = eliMuted)
        // When a chip is selected, keeps only the users whose emoji array contains exactly that
        // string.
        val filtered = users.filter { selectedEmoji.isEmpty() || it.optJSONArray("emojis")?.let { a -> (0 until a.length()).any { i -> a.optString(i) == selectedEmoji } } == true }
        LazyColumn(Modifier.heightIn(max = 420.dp), contentPadding = PaddingValues(bottom = 20.dp)) {
            // Each list item is keyed by the user's "id" string.
            items(filtered, key = { it.optString("id") }) { user ->
                ReactionPeopleItem(user, names, model, selectedEmoji)
            }
        }
    }
}

/**
 * Returns a new set rather than changing the old one. An id already present is removed; otherwise
 * it is added, unless 100 ids are already selected. Example: with 100 selected, a new id leaves
 * the set unchanged, but a selected id can still be removed.
 */
fun toggleMessageSelection(selected: Set<String>, id: String): Set<String> =
    when {
        selected.contains(id) -> selected - id
        selected.size >= 100 -> selected
        else -> selected + id
    }

/**
 * Returns the full screen height in dp rather than the current window height, so the value doesn't
 * change when the keyboard or system bars resize the window.
 */
@Composable
fun fixedWallpaperHeight(): Dp {
    val activity = LocalActivity.current
    val density = LocalDensity.current
    // Recomputed only when the activity changes. API 30 and later read the maximum window bounds,
    // which are null without an activity, and the root view's height is then used instead. Older
    // versions read the real display metrics, which stay 0 without an activity.
    val screenHeight = remember(activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.windowManager?.maximumWindowMetrics?.bounds?.height()
        } else {
            DisplayMetrics()
                .also { metrics ->
                    @Suppress("DEPRECATION")
                    activity?.windowManager?.defaultDisplay?.getRealMetrics(metrics)
                }
                .heightPixels
        }
    } ?: LocalView.current.rootView.height
    // coerceAtLeast(1) keeps the result at one pixel or more, for example when empty metrics or an
    // unmeasured root view give 0.
    return with(density) { screenHeight.coerceAtLeast(1).toDp() }
}
