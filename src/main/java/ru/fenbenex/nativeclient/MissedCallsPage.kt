/*
 * The Звонки tab: the signed-in user's call log from CallHistoryStore under the filter chips, each
 * row with call-back buttons, and for a peer whose missed calls the server still counts as unread
 * (the chat's missed_calls) a button that marks them read. Групповой звонок opens the contact picker
 * for a group call.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MissedCallsPage(state: AppState, model: EliModel, modifier: Modifier, onCall: (Boolean, JSONObject) -> Unit) {
    val history = model.app.callHistory
    val owner = state.me?.optString("id").orEmpty()
    val filter = rememberSaveable { mutableStateOf("all") }
    // The store bumps revision on every write, so a finished call shows at once.
    val revision by history.revision.collectAsStateWithLifecycle()
    val records = remember(owner, revision, filter.value) { sortedCallHistory(history.list(owner), filter.value) }
    val summaries = state.chats.filter { !it.group && it.data.optInt("missed_calls") > 0 }
    val contactNames = LocalContactNames.current
    val picker = remember { mutableStateOf(false) }
    LazyColumn(modifier.fillMaxSize().navigationBarsPadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(content = MissedCallsFilterChips(filter))
        item { TextButton({ picker.value = true }) { Text("Групповой звонок") } }
        if (records.isEmpty()) item { EliEmpty(Icons.Rounded.Call, "Звонков нет", "Здесь появятся входящие, исходящие и пропущенные звонки") }
        items(records.size, key = MissedCallsKeyAt({ (it as CallRecord).id }, records), itemContent = MissedCallsItemContent(records, state, summaries, contactNames, model, onCall))
    }
    // The chosen contacts reach onCall as a _group_contacts target, which starts a group call.
    if (picker.value) ContactCallPicker(state, model, { picker.value = false }) { video, ids ->
        picker.value = false
        onCall(video, json("_group_contacts" to JSONArray(ids.map { json("id" to it) })))
    }
}

/**
 * A missed record belongs to a peer's unread summary; the server keeps one count per peer, so
 * every missed record of that peer matches it.
 */
internal fun missedCallMatches(call: CallRecord, summary: Chat): Boolean = call.missed && summary.data.optInt("missed_calls") > 0

@Composable
internal fun MissedCallContent(contactNames: ContactNameDirectory, call: CallRecord, chat: Chat?, person: JSONObject, model: EliModel, onCall: (Boolean, JSONObject) -> Unit, summary: Chat?) {
    val name = contactNames.name(call.peer, chat?.name ?: call.name.ifBlank { "Контакт" })
    val kind = when {
        call.missed -> "Пропущенный"
        call.outcome == "declined" -> "Отклонённый"
        call.outgoing -> "Исходящий"
        else -> "Входящий"
    } + if (call.video) " видеозвонок" else " звонок"
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        EliAvatar(name, person, model, 44)
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold, color = if (call.missed) MaterialTheme.colorScheme.error else Color.Unspecified, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("$kind · ${formatDate(call.started / 1000.0)}", color = eliMuted, style = MaterialTheme.typography.bodySmall)
            // The buttons stand under the name and type, so at 320 dp the text keeps the row's width.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (summary != null) TextButton(remember(model, call) { MarkCallReadAction(model, call) }) { Text("Прочитано") }
                EliIcon(Icons.Rounded.Call, "Позвонить", remember(onCall, person) { CallPersonWithoutVideo(onCall, person) })
                EliIcon(Icons.Rounded.Videocam, "Видеозвонок", remember(onCall, person) { CallPersonWithVideo(onCall, person) })
            }
        }
    }
}
