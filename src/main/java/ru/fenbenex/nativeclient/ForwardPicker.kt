/*
 * Shows a full-screen chooser for the chats a message should be forwarded to, and hands the chosen
 * list to the caller. A search field narrows the list through forwardMatches, and tapping a row
 * adds or removes that chat from a selection map keyed by chat key. A favorites chat is not added
 * at once: it is parked until a category is picked in a dialog, then stored as a copy that carries
 * that category. While the model reports forwarding in progress, the search field, rows and send
 * button are disabled.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ForwardPicker(
    chats: List<Chat>,
    model: EliModel,
    onDismiss: () -> Unit,
    onSend: (List<Chat>) -> Unit,
) {
    // Keyed by chat.key, so a chat is held at most once, and remember keeps the selection across
    // recompositions while the picker stays shown.
    val selected = remember { mutableStateMapOf<String, Chat>() }
    // Чат избранного, для которого выбирается категория.
    var pendingFavorite by remember { mutableStateOf<Chat?>(null) }
    var query by remember { mutableStateOf("") }
    // Only state.forwarding is read; it locks the whole picker while a forward is running.
    val state = model.state.collectAsState().value
    val forwarding = state.forwarding
    val names = LocalContactNames.current
    // Re-created when forwarding changes so the lambda never reads a stale flag. Its check on
    // forwarding repeats the clickable guard. A tap on an already selected chat always removes it,
    // even a favorite, so changing a favorite's category means tapping it twice.
    val toggle = remember(forwarding) {
        { chat: Chat ->
            if (!forwarding) {
                if (selected.containsKey(chat.key)) {
                    selected.remove(chat.key)
                } else if (chat.data.optString("favorite_owner").isNotBlank()) {
                    // Чат избранного добавляется только после выбора категории.
                    pendingFavorite = chat
                } else {
                    selected[chat.key] = chat
                }
            }
        }
    }
    FullPage(
        "Переслать",
        onDismiss,
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            OutlinedTextField(
                query,
                { query = it },
                enabled = !forwarding,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 10.dp),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                placeholder = { Text("Поиск") },
                leadingIcon = { Icon(Icons.Rounded.Search, null) },
            )
            if (forwarding) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Recomputed on every recomposition. The filter only hides rows: chats already
            // selected stay in the map, are counted and are sent even when the query hides them.
            val filtered = chats.filter { forwardMatches(it, query) }
            Box(Modifier.weight(1f)) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 2.dp, bottom = 24.dp),
                ) {
                    // Chat keys double as lazy-list item keys, so they must be unique within
                    // chats.
                    items(filtered, key = { it.key }) { chat ->
                        val on = selected.containsKey(chat.key)
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(18.dp))
                                .background(if (on) eliBlue.copy(alpha = 0.12f) else eliBackground)
                                .clickable(enabled = !forwarding) { toggle(chat) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            EliAvatar(chat.name, chat.data, model, 46, chat.group)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(chat.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    chatLastMessagePreview(chat, names),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = eliMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Box(
                                Modifier
                                    .size(26.dp)
                                    .clip(CircleShape)
                                    .background(if (on) eliBlue else eliPanel)
                                    .border(1.dp, if (on) eliBlue else eliMuted.copy(alpha = 0.6f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (on) Icon(Icons.Rounded.Check, "Выбрано", tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                    // With an empty chats list or a query that matches nothing, a single notice
                    // row replaces the rows.
                    if (filtered.isEmpty()) {
                        item { EmptyListNotice(null, "Нет подходящих чатов") }
                    }
                }
                // Drawn over the bottom 14 dp of the list, fading from transparent to the
                // background colour so rows do not end in a hard edge above the divider.
                Box(
                    Modifier.fillMaxWidth().height(14.dp).align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(eliBackground.copy(alpha = 0f), eliBackground))),
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Counts every selected chat, including ones hidden by the current query.
                Text("Выбрано: ${selected.size}", modifier = Modifier.weight(1f), color = if (selected.isEmpty()) eliMuted else eliBlue, style = MaterialTheme.typography.bodyMedium)
                // Sends the selected Chat values as stored, so a favorite goes out as its copy
                // carrying forward_category.
                Button(
                    onClick = { onSend(selected.values.toList()) },
                    enabled = selected.isNotEmpty() && !forwarding,
                    shape = RoundedCornerShape(18.dp),
                ) {
                    Icon(Icons.Rounded.Send, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // The count is shown only for more than one chat: one chat gives the plain
                    // label, three give the label followed by (3).
                    Text(if (selected.size > 1) "Переслать (${selected.size})" else "Переслать")
                }
            }
        }
    }
    // Shown over the page while a favorite awaits its category. The first callback cancels without
    // selecting; the second receives the chosen category id.
    pendingFavorite?.let { favorite ->
        FavoriteCategoryPicker(
            model,
            { pendingFavorite = null },
        ) { categoryId ->
            val data = JSONObject(favorite.data.toString()).apply { put("forward_category", categoryId) }
            // Stored under the original key, so a later tap on the row removes this copy like any
            // other selection.
            selected[favorite.key] = favorite.copy(data = data)
            pendingFavorite = null
        }
    }
}

/** Stands in place of an empty list: the icon, when given, above a muted line of text. */
@Composable
internal fun EmptyListNotice(icon: ImageVector?, text: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        icon?.let { Icon(it, null, tint = eliMuted) }
        Text(text, color = eliMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Matches a chat against the search text as a case-insensitive substring of its name or its
 * username, email or phone fields.
 */
fun forwardMatches(chat: Chat, query: String): Boolean {
    val q = query.trim()
    // Spaces around the query are ignored, and an empty or blank query matches every chat, so the
    // full list shows before any typing.
    if (q.isBlank()) return true
    // optString gives an empty string for a missing field, and an empty string never contains a
    // non-blank query, so absent fields never match. For example, the query " ann " is trimmed to
    // ann and matches a chat named Anna.
    return listOf(
        chat.name,
        chat.data.optString("username"),
        chat.data.optString("email"),
        chat.data.optString("phone"),
    ).any { it.contains(q, ignoreCase = true) }
}
