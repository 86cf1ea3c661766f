/*
 * The signed-in shell: the top bar, the body (chat list, open chat or the calls page), the composer
 * or the bottom navigation, and the flags that open the dialogs. The flags live here and are handed
 * to the parts, which set them; the dialogs are placed at the end.
 */
package ru.fenbenex.nativeclient

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

private val mainTabs = listOf("chats", "calls", "settings", "profile")

@Composable
fun ChatApp(
    state: AppState,
    model: EliModel,
    connected: Boolean,
    onFiles: () -> Unit,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onVoiceStart: () -> Unit,
    onVoiceStop: () -> Unit,
    recording: Boolean,
    onVideoNote: () -> Unit,
    onCall: (Boolean, JSONObject) -> Unit,
) {
    val mainTab = rememberSaveable { mutableStateOf("chats") }
    val query = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf("Все") }
    val find = remember { mutableStateOf(false) }
    val contact = remember { mutableStateOf<Chat?>(null) }
    val chatMenu = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf("") }
    val groupTools = remember { mutableStateOf(false) }
    val newGroup = remember { mutableStateOf(false) }
    val admin = remember { mutableStateOf(false) }
    val selectedMessages = remember(state.chat?.key) { mutableStateOf(emptySet<String>()) }
    val batchForward = remember { mutableStateOf(emptyList<JSONObject>()) }
    val batchDelete = remember { mutableStateOf(false) }
    val action = remember { mutableStateOf<JSONObject?>(null) }
    val selectedFile = remember { mutableStateOf<JSONObject?>(null) }
    val emojis = remember { mutableStateOf(false) }
    val attachments = remember { mutableStateOf(false) }
    val dark = model.app.darkTheme.collectAsStateWithLifecycle()
    val chatScope = rememberCoroutineScope()
    BackHandler(state.chat != null) { model.back() }
    Scaffold(
        topBar = { ChatAppTopBar(state, contact, model, { video, target -> target?.let { onCall(video, it) } }, connected, chatMenu, history, groupTools, find, newGroup)() },
        bottomBar = {
            if (state.chat != null) ChatAppInputBar(false, 0.dp, state, model, recording, LocalContactNames.current, true, dark, onVideoNote, { if (recording) onVoiceStop() else onVoiceStart() }, emojis, attachments)
            else EliBottomNavigation(mainTabs.indexOf(mainTab.value), state.chats.filter { !it.group }.sumOf { it.data.optInt("missed_calls") }) { mainTab.value = mainTabs[it] }
        },
    ) { padding ->
        // The settings and profile tabs replace the chat list; an open chat is drawn over any tab.
        if (state.chat == null && mainTab.value == "settings") SettingsDialog(state, model, admin, padding)
        else if (state.chat == null && mainTab.value == "profile") ProfilePage(state, model, padding)
        else ChatAppContent(state, model, onCall, mainTab, query, filter, find, true, dark, selectedMessages, batchForward, batchDelete, chatScope, action, selectedFile)(padding)
    }
    if (find.value) SearchDialog(model) { find.value = false }
    if (newGroup.value) GroupDialog(state.chats.filter { !it.group && !isEliServicePeer(it.data) }, model) { newGroup.value = false }
    contact.value?.let { ContactDialog(it, state, model) { contact.value = null } }
    if (groupTools.value) state.chat?.let { GroupToolsDialog(it, model) { groupTools.value = false } }
    // SettingsTitle on the settings tab raises admin for an admin user.
    if (admin.value) AdminDialog(model) { admin.value = false }
    if (emojis.value) AnimatedEmojiPanel(model) { emojis.value = false }
    if (attachments.value) AttachmentSheet({ attachments.value = false }) { when (it) { AttachmentAction.GALLERY -> onGallery(); AttachmentAction.CAMERA -> onCamera(); AttachmentAction.FILES -> onFiles() } }
    selectedFile.value?.let { file -> MediaViewer(file, state.messages, model) { selectedFile.value = null } }
    action.value?.let { message -> MessageContextMenu(message, model, { action.value = null }, { batchForward.value = listOf(message); action.value = null }, { selectedMessages.value = setOf(message.optString("id")) }) { model.reply(message) } }
    // Forwarding one message from the menu or the selected ones from the selection bar.
    if (batchForward.value.isNotEmpty()) ForwardPicker(state.chats, model, { batchForward.value = emptyList() }) { chats ->
        model.forwardToMany(batchForward.value, chats) { batchForward.value = emptyList(); selectedMessages.value = emptySet() }
    }
    if (batchDelete.value) AlertDialog(
        onDismissRequest = { batchDelete.value = false },
        title = { Text("Удалить выбранные сообщения?") },
        confirmButton = {
            TextButton({ model.deleteMessages(state.messages.filter { it.optString("id") in selectedMessages.value }); selectedMessages.value = emptySet(); batchDelete.value = false }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton({ batchDelete.value = false }) { Text("Отмена") } },
    )
    // Search in the chat and its media, links and files; a found message's actions close the page,
    // jump to it in the chat and open its menu.
    if (history.value.isNotBlank()) state.chat?.let { chat ->
        HistoryDialog(chat, model, history.value, { history.value = "" }, { history.value = ""; model.jumpToMessage(it.optString("id")); action.value = it }) { selectedFile.value = it }
    }
}

/** A chat in the list: avatar, name, last message and the unread count; a tap opens it. */
@Composable
internal fun ChatRow(chat: Chat, model: EliModel, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EliAvatar(chat.name, chat.data, model, 48, chat.group)
        Column(Modifier.weight(1f)) {
            Text(chat.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val last = chat.data.optString("last_message_text").ifBlank { chat.data.optString("last_message_preview") }
            if (last.isNotBlank()) Text(last, color = eliMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (chat.unread > 0) Badge(containerColor = eliBlue) { Text(chat.unread.toString()) }
    }
}

@Composable
internal fun ChatRow(chat: Chat, model: EliModel) = ChatRow(chat, model, remember(model, chat) { OpenChatAction(model, chat) })

/** A contact request: an incoming one can be accepted or declined, an outgoing one waits. */
@Composable
internal fun RequestRow(request: JSONObject, direction: String, model: EliModel) {
    val user = request.optJSONObject("user") ?: request
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(displayName(user), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (direction == "incoming") {
            TextButton(remember(model, user) { SearchAcceptAction(model, user) }) { Text("Принять") }
            TextButton(remember(model, user) { SearchDeclineAction(model, user) }) { Text("Отклонить") }
        } else Text("Запрос отправлен", color = eliMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun RequestRow(request: JSONObject, model: EliModel) = RequestRow(request, request.optString("direction"), model)

/** The sync problem line: shown while the heartbeat fails, with a retry. */
@Composable
internal fun SyncStatus(state: AppState, model: EliModel) {
    if (state.syncProblem.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(state.syncProblem, Modifier.weight(1f), color = eliWarning, style = MaterialTheme.typography.bodySmall)
        TextButton(remember(model) { SyncStatusRefresh(model) }) { Text("Повторить") }
    }
}

/** One message of the open chat; a long press hands it to the message menu, a tap while selecting toggles it, a tapped file goes to onFile. */
@Composable
internal fun Message(message: JSONObject, model: EliModel, selected: Boolean, selecting: Boolean = false, onTap: () -> Unit = {}, onFile: (JSONObject) -> Unit = {}, onAction: (JSONObject) -> Unit) {
    val mine = message.optString("sender_id") == model.state.value.me?.optString("id")
    MessageBubble(message, mine, model, { onAction(message) }, onFile, onTap, selecting, selected)
}

/** The attachments waiting to be sent, each with its remove button, and the upload's progress while they go. */
@Composable
internal fun PendingAttachmentsPreview(state: AppState, model: EliModel) {
    if (state.attachments.isEmpty()) return
    state.uploadPercent?.let { Text("Загрузка ${state.uploadName}: $it%", Modifier.padding(horizontal = 12.dp), color = eliMuted, style = MaterialTheme.typography.labelSmall, maxLines = 1) }
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        state.attachments.forEach { attachment ->
            Row(Modifier.border(BorderStroke(1.dp, eliMuted), RoundedCornerShape(12.dp)).padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(attachment.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                EliIcon(Icons.Rounded.Close, "Убрать вложение", { model.removeAttachment(attachment.id) })
            }
        }
    }
}

/** The composer's outline while files upload: a band of the brand colours running round it. */
@Composable
internal fun Modifier.uploadPerimeter(dark: Boolean, motionAllowed: Boolean): Modifier {
    val phase by rememberInfiniteTransition(label = "upload").animateFloat(0f, if (motionAllowed) 1f else 0f, infiniteRepeatable(tween(1_200), RepeatMode.Restart), label = "uploadPhase")
    val glow = if (dark) Color.White else eliBlue
    return border(BorderStroke(2.dp, Brush.sweepGradient(listOf(eliBlue, glow.copy(alpha = 0.3f + 0.7f * phase), eliBlue))), RoundedCornerShape(25.dp))
}

/** A person in the contacts search: name and address; a tap acts on them. */
@Composable
internal fun ContactRow(name: String, subtitle: String, avatar: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp)) {
        Text(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle.isNotBlank()) Text(subtitle, color = eliMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}
