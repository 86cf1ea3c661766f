/*
 * Compose screens for browsing a chat's history and for managing a group chat. HistoryDialog pulls
 * older pages of messages through the model with a cursor, keeps every loaded message in memory
 * and filters them locally by text and category through messageMatches; its buttons hand a message
 * or a file back to the caller. GroupToolsDialog reads the live chat from the model's state, lets
 * the creator rename the group or change its photo, and opens a nested page where a debounced
 * search merges server results with a pool of users seen so far before the selected ids are sent.
 * Both screens rethrow coroutine cancellation, report other failures to incident capture and show
 * a user-facing message.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun HistoryDialog(chat: Chat, model: EliModel, initial: String, onDismiss: () -> Unit, onAction: (JSONObject) -> Unit, onFile: (JSONObject) -> Unit) {
    var query by remember { mutableStateOf("") }
    // "search" becomes "all" everywhere; groups have no "all" tab, so "all" in a group becomes
    // "media"; any other value is used as is. Example: a group opened with "search" starts on "all"
    // with no tab selected, a private chat opened with "docs" stays on "docs".
    var filter by remember { mutableStateOf(if (initial == "search") "all" else if (chat.group && initial == "all") "media" else initial) }
    var messages by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var hasMore by remember { mutableStateOf(true) }
    // Null asks for the newest page; after each load it holds the id of the oldest message loaded
    // so far.
    var cursor by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Loads the next (older) page of history and appends it without duplicates.
    suspend fun load() {
        // Stops overlapping loads from the first effect and the "more" button, and stops once the
        // history is exhausted.
        if (busy || !hasMore) return
        busy = true; error = ""
        try {
            val page = model.historyPage(chat, cursor); val loaded = objects(page, "messages")
            // Falls back to the first message's id when the page gives no oldest_id; the page is
            // reversed before appending, so older pages land after the messages already shown.
            val previous = cursor; val next = page.optString("oldest_id").ifBlank { loaded.firstOrNull()?.optString("id").orEmpty() }
            messages = (messages + loaded.reversed()).distinctBy { it.optString("id") }
            // Paging continues only if the server says so and the cursor is non-blank and moved.
            // Example: previous "m50", next "m50" ends paging instead of requesting the same page
            // forever.
            hasMore = page.optBoolean("has_more") && next.isNotBlank() && next != previous
            cursor = next
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            model.app.incidents.capture(e)
            error = userFacingError(e)
        } finally { busy = false }
    }
    // Keyed on chat.key, so the first page loads once per chat rather than on every recomposition.
    LaunchedEffect(chat.key) { load() }
    FullPage(if (initial == "search") "Поиск по сообщениям" else "Содержимое чата", onDismiss) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                placeholder = {
                    Text("Поиск")
                },
                leadingIcon = {
                    Icon(Icons.Default.Search, null)
                },
                singleLine = true,
                )
            // Groups omit the "all" tab, matching the initial filter mapping above.
            val tabs = if (chat.group) listOf("media" to "Медиа", "docs" to "Файлы", "links" to "Ссылки", "voice" to "Аудио") else listOf("all" to "Все", "media" to "Медиа", "docs" to "Файлы", "links" to "Ссылки", "voice" to "Аудио")
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                tabs.forEach { (key, title) -> FilterChip(filter == key, {
                    filter = key
                }, label = {
                    Text(title)
                }) }
            }
            // Filtering runs only over pages already loaded, so a search may find nothing until
            // more pages are fetched.
            val visible = messages.filter { messageMatches(it, query, filter) }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(visible, key = { it.optString("id") }) { item ->
                    val myId = state.me?.optString("id").orEmpty()
                    // A message is the user's own if flagged out or if its user_id equals the
                    // user's id; the blank check keeps an unknown id from matching messages with
                    // an empty user_id.
                    val mine = item.optBoolean("out") || myId.isNotBlank() && item.optString("user_id") == myId
                    Column(Modifier.fillMaxWidth()) {
                        if (mine) Text("Вы", style = MaterialTheme.typography.labelMedium)
                        val text = item.optString("text")
                        if (text.isNotBlank()) Text(text)
                        objects(item, "files").forEach { file -> TextButton({ onFile(file) }) { Text(file.optString("name")) } }
                        Row {
                            TextButton({ onAction(item) }) { Text("Действия") }
                        }
                    }
                }
                // While more pages remain, an empty result is shown as a prompt rather than a
                // final "not found".
                if (visible.isEmpty() && !busy) item { Text(if (hasMore) "Здесь появятся найденные сообщения" else "Сообщения не найдены") }
                if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
                if (busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                // Launched in the composition scope; load's busy guard ignores repeated taps.
                if (hasMore && !busy) item { Button({ scope.launch { load() } }) { Text("Ещё") } }
            }
        }
    }
}

/**
 * A query must appear, ignoring case, in the text, file names, poll question or custom sticker
 * text; then the category decides. Files come from the "files" array, or the single "file" object
 * when that array is empty.
 */
fun messageMatches(message: JSONObject, query: String, filter: String): Boolean {
    val files = objects(message, "files").ifEmpty { listOfNotNull(message.optJSONObject("file")) }
    val text = message.optString("text")
    val blob = listOf(text, files.joinToString(" ") { it.optString("name") }, message.optJSONObject("poll")?.optString("question").orEmpty(), message.optJSONObject("custom_sticker")?.optString("text").orEmpty()).joinToString(" ")
    if (query.isNotBlank() && !blob.contains(query, ignoreCase = true)) return false
    // "docs" counts any file not of image, video or audio type, so a file with an empty type is a
    // doc; "links" looks only at the text. Example: type "application/pdf" passes "docs",
    // "video/mp4" passes "media".
    return when (filter) {
        "media" -> files.any { it.optString("type").startsWith("image/") || it.optString("type").startsWith("video/") } || message.optJSONObject("custom_sticker") != null
        "docs" -> files.any { val value = it.optString("type"); !value.startsWith("image/") && !value.startsWith("video/") && !value.startsWith("audio/") }
        "links" -> Regex("https?://\\S+", RegexOption.IGNORE_CASE).containsMatchIn(text)
        "voice" -> files.any { it.optString("type").startsWith("audio/") }
        else -> true
    }
}

/**
 * Holds the group-management state that GroupToolsDialogBody draws and changes. The add page is
 * drawn after the main page so it covers it; closing it returns to group management.
 */
@Composable
fun GroupToolsDialog(chat: Chat, model: EliModel, onDismiss: () -> Unit) {
    val contactNames = LocalContactNames.current
    val appState = model.state.collectAsStateWithLifecycle()
    val state by appState
    // Prefers the chat from live state so renames and new members show up after operations; the
    // passed chat is used until it appears there.
    val current = state.chats.firstOrNull { it.key == chat.key } ?: chat
    val me = state.me?.optString("id").orEmpty()
    val creator = current.data.optString("creator_id") == me
    // The holders are handed to GroupToolsDialogBody; the delegates below read and write the same
    // values. The pool is keyed by chat.key and grown by every server search, so later searches and
    // a blank query can show users already seen.
    val candidatePoolState = remember(chat.key) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val participantQueryState = remember(chat.key) { mutableStateOf("") }
    val nameState = remember { mutableStateOf(current.name) }
    val addingState = remember { mutableStateOf(false) }
    val candidatesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val errorState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var candidatePool by candidatePoolState
    var participantQuery by participantQueryState
    var adding by addingState
    var candidates by candidatesState
    var selected by selectedState
    var error by errorState
    var busy by busyState
    val scope = rememberCoroutineScope()
    var pendingAvatar by remember { mutableStateOf<Uri?>(null) }
    // A cancelled picker yields null, which leaves the crop step closed.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { pendingAvatar = it }
    // Both cancel and confirm clear the pending uri first, so the crop closes before the upload
    // starts.
    pendingAvatar?.let { uri ->
        AvatarCrop(uri, true, { pendingAvatar = null }) { ready ->
            pendingAvatar = null
            scope.launch { error = ""; uploadGroupAvatar(model, ready, chat, busyState, errorState) }
        }
    }
    FullPage("Управление группой", onDismiss) { padding ->
        GroupToolsDialogBody(model, chat, current, scope, candidatePoolState, participantQueryState, onDismiss, creator, busyState, errorState,
            avatarPicker, nameState, contactNames, me, appState, candidatesState, selectedState, addingState)(padding)
    }
    // Debounced search for candidates while the add page is open.
    LaunchedEffect(adding, participantQuery) {
        if (!adding) return@LaunchedEffect
        val query = participantQuery.trim()
        // A blank query shows the pool without any request.
        if (query.isBlank()) {
            candidates = candidatePool
            error = ""
            return@LaunchedEffect
        }
        delay(300)
        busy = true; error = ""
        try {
            // The query is URL-encoded as UTF-8 before going into the query string.
            val loaded = objects(model.api.request("/groups/${chat.id}/member-candidates?q=" + URLEncoder.encode(query, "UTF-8")), "users")
            // Local matching drops a leading "@", so "@ann" matches a username "ann"; the server
            // still gets the query as typed.
            val needle = query.removePrefix("@"); val local = candidatePool.filter { listOf(displayName(it, contactNames), it.optString("name"), it.optString("username"), it.optString("email")).any { v -> v.contains(needle, ignoreCase = true) } }
            // Local matches come first; distinctBy keeps the first copy, so a user found both ways
            // appears once, at the local position.
            candidates = (local + loaded).distinctBy { it.optString("id") }
            candidatePool = (candidatePool + loaded).distinctBy { it.optString("id") }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            model.app.incidents.capture(e)
            error = userFacingError(e)
        } finally { busy = false }
    }
    if (adding) {
        FullPage("Добавить участников", { adding = false }) { padding ->
            Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize().padding(horizontal = 16.dp)) {
                OutlinedTextField(participantQuery, { participantQuery = it }, Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    placeholder = { Text("Поиск пользователей") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = { if (participantQuery.isNotEmpty()) IconButton({ participantQuery = "" }) { Icon(Icons.Default.Close, null) } },
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp))
                val enteredQuery = participantQuery.trim()
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                Text(if (selected.isEmpty()) "Выберите участников" else "Выбрано: ${selected.size}", Modifier.padding(bottom = 8.dp), color = EliMuted, style = MaterialTheme.typography.labelMedium)
                LazyColumn(Modifier.weight(1f)) {
                    items(candidates, key = { it.optString("id") }) { user ->
                        val id = user.optString("id"); val checked = id in selected
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Selection holds ids and survives new searches, so users picked under
                            // different queries are added together.
                            Checkbox(checked, { if (it) selected = selected + id else selected = selected - id })
                            Text(displayName(user, contactNames))
                        }
                    }
                    // The hint differs for an empty query versus a search that found nobody.
                    if (candidates.isEmpty() && !busy) item { Text(if (enteredQuery.isEmpty()) "Введите имя для поиска" else "Участники не найдены") }
                }
                Button({
                    // All selected ids go in one request, and the page closes without waiting for
                    // its result.
                    model.operation("/groups/${chat.id}/members", json("member_ids" to JSONArray(selected.toList())))
                    selected = emptySet()
                    adding = false
                }, Modifier.fillMaxWidth().padding(vertical = 16.dp), enabled = selected.isNotEmpty()) { Text("Добавить") }
            }
        }
    }
}
