/*
 * Renders the main content area below the top bar, picking one of three views. The missed-calls
 * page appears when no chat is open and the calls tab is selected; the open chat's message list
 * appears whenever a chat is open; otherwise the searchable chat list is shown. ChatAppContent
 * reads AppState and writes user choices into the MutableState holders it was given: selection,
 * batch forward and delete, the pending message action, the chosen file, the query, the filter and
 * the find flag. Scrolling of the message list is driven by several LaunchedEffect blocks that
 * watch the list state and AppState and call model.older, model.clearJump and
 * model.latestMessages.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Forward
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.WavingHand
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Holds no state of its own; every MutableState parameter is shared with the caller, which reacts
 * to the values written here. chatScope runs the animated scroll started from a click handler,
 * since that handler is not a composable context.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class ChatAppContent(
    private val state: AppState,
    private val model: EliModel,
    private val onCall: (Boolean, JSONObject) -> Unit,
    private val mainTab: MutableState<String>,
    private val query: MutableState<String>,
    private val filter: MutableState<String>,
    private val find: MutableState<Boolean>,
    private val wallpaperEnabled: Boolean,
    private val dark: State<Boolean>,
    private val selectedMessages: MutableState<Set<String>>,
    private val batchForward: MutableState<List<JSONObject>>,
    private val batchDelete: MutableState<Boolean>,
    private val chatScope: CoroutineScope,
    private val action: MutableState<JSONObject?>,
    private val selectedFile: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // An open chat takes precedence over the tab, so the calls page appears only while
        // state.chat is null.
        if (state.chat == null && mainTab.value == "calls") {
            MissedCallsPage(state, model, Modifier.padding(top = padding.calculateTopPadding()), onCall)
        } else if (state.chat != null) {
            // consumeWindowInsets marks this padding as already applied, so descendants that
            // handle insets do not add it a second time.
            Box(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The wallpaper entry is keyed "oled" in dark theme and "light" otherwise; if the
                // profile has no such entry the string is empty, which hides the image and makes
                // the gradient opaque.
                val wallpaper = state.me?.optJSONObject("wallpapers")?.optString(if (dark.value) "oled" else "light").orEmpty()
                val wallpaperHeight = fixedWallpaperHeight()
                if (wallpaper.isNotBlank() && wallpaperEnabled) {
                    // The stored wallpaper string goes in as query parameter v, so a changed
                    // wallpaper yields a new URL and Coil cannot serve the old cached image.
                    // Unbounded wrapContentHeight plus requiredHeight pins the image to the top at
                    // the fixed height, so it is cropped rather than rescaled when the box is
                    // shorter.
                    AsyncImage(
                        model = model.api.url("/profile/wallpaper/${if (dark.value) "oled" else "light"}").newBuilder().addQueryParameter("v", wallpaper).build().toString(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, true).requiredHeight(wallpaperHeight).align(Alignment.TopStart),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Over a wallpaper the top of the gradient drops to 40% opacity so the image shows
                // through; with no wallpaper it fully covers the background.
                Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(eliBackground.copy(alpha = if (wallpaper.isBlank()) 1f else 0.40f), eliPanel.copy(alpha = 0.25f)))), horizontalAlignment = Alignment.Start) {
                    SyncStatus(state, model)
                    if (state.chat?.data?.optString("favorite_owner")?.isNotBlank() == true) {
                        FavoriteCategoryBar(model)
                    }
                    val listState = rememberLazyListState()
                    // The id of the newest loaded message, null when the list is empty; it drives
                    // the auto-scroll effect below.
                    val latest = state.messages.lastOrNull()?.optString("id")
                    // Keyed on the chat, so switching chats resets it and forces a fresh scroll to
                    // the bottom.
                    var scrolledTo by remember(state.chat!!.key) { mutableStateOf<String?>(null) }
                    // The message list stays invisible until it has been scrolled into place.
                    var ready by remember(state.chat!!.key) { mutableStateOf(false) }
                    // Reruns when the chat, the newest message or the loading flag changes. The
                    // target index skips the load-more button at index 0: with 30 messages and
                    // hasMore, lastIndex 29 plus 1 gives item 30, the last row. Each new newest
                    // message therefore scrolls to the bottom once, and ready is set even when no
                    // scroll was needed.
                    LaunchedEffect(state.chat!!.key, latest, state.chatLoading) {
                        if (state.chatLoading || latest == null) return@LaunchedEffect
                        if (scrolledTo != latest) {
                            listState.scrollToItem(state.messages.lastIndex + if (state.hasMore) 1 else 0)
                            scrolledTo = latest
                        }
                        ready = true
                    }
                    // Both flags are reset per chat. polling becomes true when a scroll starts
                    // while canPollHistory is true, and it is cleared once the list reaches the
                    // bottom.
                    var canPollHistory by remember(state.chat!!.key) { mutableStateOf(true) }
                    var polling by remember(state.chat!!.key) { mutableStateOf(false) }
                    LaunchedEffect(state.chat!!.key, listState) {
                        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
                            if (scrolling && canPollHistory) polling = true
                        }
                    }
                    // canScrollForward turning false means the last item is fully visible, i.e.
                    // the user is at the bottom.
                    LaunchedEffect(state.chat!!.key, listState) {
                        snapshotFlow { listState.canScrollForward }.collect { more ->
                            if (!more) {
                                polling = false
                                canPollHistory = true
                            }
                        }
                    }
                    // snapshotFlow emits only on change, so reaching index 0 asks for older
                    // history once per arrival. Index 0 is the load-more button while hasMore is
                    // true, otherwise the oldest message. Requiring an active scroll keeps the
                    // initial layout at index 0 from triggering a load.
                    LaunchedEffect(state.chat!!.key, listState) {
                        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
                            if (index == 0 && listState.isScrollInProgress) model.older()
                        }
                    }
                    if (state.pinned.isNotEmpty()) {
                        Surface(
                            color = eliPanel,
                        ) {
                            // Only the first pinned message is shown; tapping it passes its id to
                            // model.jumpToMessage.
                            val pinned = state.pinned.first()
                            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("📌 ${pinned.optString("text")}", Modifier.weight(1f).clickable {
                                    model.jumpToMessage(pinned.optString("id"))
                                }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                    if (selectedMessages.value.isNotEmpty()) {
                        Row(Modifier.fillMaxWidth().background(eliPanel).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Clearing the set also hides this bar and switches messages out of
                            // selection mode.
                            EliIcon(Icons.Rounded.Close, "Отменить выбор", { selectedMessages.value = emptySet() })
                            Text("Выбрано: ${selectedMessages.value.size}", Modifier.weight(1f))
                            // Forwarded messages keep list order, and selected ids that are not
                            // among the loaded messages are dropped.
                            EliIcon(Icons.Rounded.Forward, "Переслать выбранные", { batchForward.value = state.messages.filter { selectedMessages.value.contains(it.optString("id")) } })
                            // The delete icon appears only when every selected loaded message
                            // passes canDeleteMessage.
                            if (state.messages.filter { selectedMessages.value.contains(it.optString("id")) }.all { canDeleteMessage(state.me, it) }) EliIcon(Icons.Rounded.DeleteOutline, "Удалить выбранные", { batchDelete.value = true })
                        }
                    }
                    // This loop pages in older history until the target message is loaded or no
                    // more history exists. It restarts whenever the message count changes, and the
                    // 80 ms delay spaces out successive loads. Once scrolled to (one item further
                    // down while the load-more button leads the list), the jump is cleared, so the
                    // same message can be jumped to again.
                    LaunchedEffect(state.jumpMessageId, state.messages.size) {
                        while (true) {
                            val value = state.jumpMessageId.orEmpty()
                            if (value.isBlank()) break
                            val index = state.messages.indexOfFirst { it.optString("id") == value }
                            if (index >= 0) {
                                listState.scrollToItem(index + if (state.hasMore) 1 else 0)
                                model.clearJump(value)
                                break
                            }
                            // When history is exhausted without finding the target, the loop stops
                            // and leaves jumpMessageId set.
                            if (!state.hasMore) {
                                break
                            }
                            model.older()
                            delay(80)
                        }
                    }
                    // Each of the three branches takes weight(1f), so it fills the column space
                    // left under the status, pinned and selection bars.
                    if (state.chatLoading) {
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp), color = eliBlue, strokeWidth = 2.dp) }
                    } else if (state.messages.isEmpty()) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            EliEmpty(Icons.Rounded.WavingHand, "Начало переписки", "Отправьте сообщение или позвоните")
                        }
                    } else {
                        Box(Modifier.weight(1f)) {
                            // Hiding through graphicsLayer alpha keeps the list laid out, so
                            // scrollToItem can position it before it becomes visible.
                            LazyColumn(
                                Modifier.fillMaxSize().graphicsLayer { alpha = if (ready) 1f else 0f },
                                listState,
                                contentPadding = PaddingValues(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // This button occupies index 0 whenever hasMore is true, which is
                                // why every scroll target elsewhere adds 1 in that case. It is
                                // disabled while a load is running.
                                if (state.hasMore) {
                                    item { OutlinedButton({ model.older() }, Modifier.fillMaxWidth(), enabled = !state.chatLoading) { Text(if (state.chatLoading) "Загрузка..." else "Загрузить ещё") } }
                                }
                                // Message ids serve as item keys, so each one must be present
                                // (getString throws otherwise) and unique, because LazyColumn
                                // rejects duplicate keys. The trailing lambda stores the message
                                // action for the caller to handle.
                                items(state.messages, key = { it.getString("id") }) {
                                    Message(it, model, selectedMessages.value.contains(it.optString("id")), selectedMessages.value.isNotEmpty(), { selectedMessages.value = toggleMessageSelection(selectedMessages.value, it.optString("id")) }, { file -> selectedFile.value = file }) { action.value = it }
                                }
                            }
                            // The button shows while the user is above the bottom, or in
                            // history-focus mode. In that mode a tap asks the model for the latest
                            // messages instead of scrolling. Otherwise it animates to the last
                            // item, with the index clamped to 0 for an empty list.
                            if (listState.canScrollForward || state.historyFocus) {
                                SmallFloatingActionButton(onClick = {
                                    if (state.historyFocus) model.latestMessages() else chatScope.launch { listState.animateScrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)) }
                                }, modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp), containerColor = eliPanel) {
                                    Icon(Icons.Rounded.KeyboardArrowDown, "Дальше")
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Chat-list view, shown when no chat is open and the calls tab is not selected.
            Column(Modifier.padding(top = padding.calculateTopPadding()).fillMaxSize()) {
                SyncStatus(state, model)
                if (state.chat?.data?.optString("favorite_owner")?.isNotBlank() == true) {
                    FavoriteCategoryBar(model)
                }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    placeholder = { Text("Поиск") },
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    trailingIcon = {
                        if (query.value.isNotBlank()) EliIcon(Icons.Rounded.Close, "Очистить", { query.value = "" })
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                )
                // The chip labels are also the exact values stored in filter and matched in the
                // when below, so renaming one means changing both places.
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (option in listOf("Все", "Непрочитанные", "Личные", "Группы")) {
                        FilterChip(filter.value == option, { filter.value = option }, label = { Text(option) })
                    }
                }
                // The name match is a case-insensitive substring test, and a blank query matches
                // every chat. Any filter value other than the three handled ones keeps every chat.
                val chats = state.chats.filter { chat ->
                    chat.name.contains(query.value, ignoreCase = true) && when (filter.value) {
                        "Непрочитанные" -> chat.unread > 0
                        "Личные" -> !chat.group
                        "Группы" -> chat.group
                        else -> true
                    }
                }
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 90.dp)) {
                    // Incoming requests always lead the list and ignore both the query and the
                    // filter.
                    items(state.requests.filter { it.optString("direction") == "incoming" }) {
                        RequestRow(it, model)
                    }
                    // Only the unfiltered, unsearched view is split into sections, groups first,
                    // and each header appears only when its section has entries.
                    if (filter.value == "Все" && query.value.isBlank()) {
                        if (chats.any { it.group }) {
                            item { Text("Группы", Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                        }
                        items(chats.filter { it.group }, key = { it.key }) {
                            ChatRow(it, model)
                        }
                        if (chats.any { !it.group }) {
                            item { Text("Личные", Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                        }
                        items(chats.filter { !it.group }, key = { it.key }) {
                            ChatRow(it, model)
                        }
                    } else {
                        items(chats, key = { it.key }) {
                            ChatRow(it, model)
                        }
                    }
                    // This message appears when no chat matches, even if request rows are shown
                    // above it. The title tells apart having no chats at all from having them all
                    // filtered out, and the button sets the find flag for the caller.
                    if (chats.isEmpty()) {
                        item {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                EliEmpty(Icons.Rounded.Search, if (state.chats.isEmpty()) "Чатов пока нет" else "Ничего не найдено", "Найдите собеседника через поиск")
                                EliOutlined("Найти собеседника", { find.value = true })
                            }
                        }
                    }
                }
            }
        }
    }

}
