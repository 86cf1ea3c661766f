/*
 * Contact info, opened from the chat title or the chat menu: avatar, name, status and the
 * contact's details; for a person also my own name for them (model.rename) and sharing their
 * contact card into another chat (ChatListContent, then model.shareContact).
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ContactDialog(chat: Chat, state: AppState, model: EliModel, onDismiss: () -> Unit) {
    // The live entry, so a rename shows as soon as the model has it.
    val current = state.chats.firstOrNull { it.key == chat.key } ?: chat
    val name = remember(chat.key) { mutableStateOf(current.data.optString("contact_name").ifBlank { current.name }) }
    val sharing = remember { mutableStateOf<JSONObject?>(null) }
    FullPage(if (current.group) "Информация о группе" else "Информация контакта", onDismiss) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EliAvatar(current.name, current.data, model, 88, current.group)
            Text(current.name, style = MaterialTheme.typography.titleLarge)
            PeerStatus(current)
            listOf(
                current.data.optString("username").takeIf { it.isNotBlank() }?.let { "@${it.removePrefix("@")}" }.orEmpty(),
                current.data.optString("phone"),
                current.data.optString("email"),
                current.data.optString("about"),
            ).filter { it.isNotBlank() }.forEach { Text(it, color = eliMuted) }
            if (!current.group && !isEliServicePeer(current.data)) {
                // A blank name drops my own name for them, and their profile name shows again.
                NativeField("Имя контакта", name.value) { name.value = it }
                Button({ model.rename(current, name.value.trim()) }) { Text("Сохранить имя") }
                EliOutlined("Поделиться контактом") { sharing.value = current.data }
            }
        }
    }
    sharing.value?.let { card -> FullPage("Отправить контакт", { sharing.value = null }) { padding -> ChatListContent(state, model, card, sharing)(padding) } }
}
