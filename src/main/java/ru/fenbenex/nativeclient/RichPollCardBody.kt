/*
 * Draws a poll message in the chat. RichPollCard takes the poll out of the message, turns its
 * "voted" array into the viewer's previous choices and remembers the selection and the revealed
 * voters per message id. RichPollCardBody draws the question, the optional photo, each option with
 * its share of voters, and the actions. A tap votes at once in a single-choice poll. In a
 * multiple-choice poll a tap only toggles the local selection, which "Голосовать" sends.
 * "Раскрыть" fills the voters list that the card shows under the body.
 */
package ru.fenbenex.nativeclient

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.heightIn
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws the poll and sends every action through model. With preview true, options can't be tapped
 * and voting, revealing and closing are hidden. With editable false, options can't be tapped and
 * the vote button is hidden.
 */
@Composable
internal fun RichPollCardBody(poll: JSONObject, options: List<JSONObject>, preview: Boolean, editable: Boolean, model: EliModel, msg: JSONObject, selected: MutableState<Set<String>>, ids: Set<String>, total: Int, scope: CoroutineScope, closed: Boolean, me: String, userPayloads: MutableState<List<JSONObject>>, state: State<AppState>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Rounded.Poll, null, tint = eliBlue); Text(if (closed) "Опрос завершён" else "Опрос", color = eliMuted, style = MaterialTheme.typography.labelLarge)
        }
        Text(poll.optString("question"), style = MaterialTheme.typography.titleMedium)
        poll.optJSONObject("image")?.let { PollPhoto(it, model) }
        // Shares are counted against total voters and truncated, so 1 vote of 3 shows 33%. A zero
        // total shows 0% instead of dividing by zero.
        options.forEach { o -> val id = o.optString("id"); val pc = if (total > 0) (o.optInt("votes") * 100f / total).toInt() else 0
            val shape = RoundedCornerShape(14.dp); val bg = if (selected.value.contains(id)) eliBlue.copy(alpha = .18f) else MaterialTheme.colorScheme.surfaceVariant
            // In a multiple-choice poll a tap adds or removes id from the set and nothing is sent.
            // Otherwise a tap posts "poll/vote" with that single option_id.
            Surface(Modifier.fillMaxWidth().clickable(enabled = !preview && editable) { if (poll.optBoolean("multiple")) selected.value = if (selected.value.contains(id)) selected.value - id else selected.value + id else model.messageAction(msg, "poll/vote", json("option_id" to id)) }, shape = shape, color = bg) {
                Text("${o.optString("text")} · $pc%", Modifier.padding(14.dp).animateContentSize())
            } }
        // The button also stays enabled with nothing selected if the viewer voted before, so
        // clearing every choice sends an empty option_ids array.
        if (poll.optBoolean("multiple") && !preview && editable) Button(onClick = { model.messageAction(msg, "poll/vote", json("option_ids" to JSONArray(selected.value.toList()))) }, enabled = selected.value.isNotEmpty() || ids.isNotEmpty()) { Text("Голосовать") }
        // A poll without an "anonymous" key counts as anonymous, here and for "Раскрыть".
        Text("Участников: $total · ${if (poll.optBoolean("anonymous", true)) "Анонимно" else "Открыто"}", color = eliMuted, style = MaterialTheme.typography.bodySmall)
        // optDouble gives NaN for a missing "ends_at", and NaN > 0 is false, so no end date is
        // shown.
        if (poll.optDouble("ends_at") > 0) Text("До ${formatDate(poll.optDouble("ends_at"))}", color = eliMuted, style = MaterialTheme.typography.bodySmall)
        // On success the fetched "users" replace userPayloads, which the card renders below. A
        // failure goes to the incident capture, and the list stays unchanged.
        if (!preview && !poll.optBoolean("anonymous", true)) TextButton(onClick = { scope.launch { runCatching { model.api.request("/messages/${msg.optString("id")}/poll/share", JSONObject()) }.onSuccess { userPayloads.value = it.optJSONArray("users").objects() }.onFailure(model.app.incidents::capture) } }) { Text("Раскрыть") }
        // Only the poll's creator or an admin sees "Закрыть", and only while the poll is open.
        if (!preview && !closed && (poll.optString("created_by") == me || state.value.me?.optBoolean("is_admin") == true)) TextButton(onClick = { model.messageAction(msg, "poll/close") }) { Text("Закрыть") }
    }
}

/**
 * A poll message in the chat: the card body on a panel, then the voters once "Раскрыть" fetched
 * them. The poll carries its options with their votes, "total" voters, "closed", and "voted", the
 * options the viewer chose, which preselect a multiple-choice poll.
 */
@Composable
internal fun RichPollCard(msg: JSONObject, model: EliModel) {
    val poll = msg.optJSONObject("poll") ?: return
    val state = model.state.collectAsStateWithLifecycle()
    // A missing "voted" array yields an empty set.
    val ids = poll.optJSONArray("voted").let { a -> List(a?.length() ?: 0) { a!!.optString(it) }.toSet() }
    // Keyed on ids as well, so the local selection resets to the server's choices whenever new
    // poll data changes them. Between such changes, toggles survive recomposition.
    val selected = remember(msg.optString("id"), ids) { mutableStateOf(ids) }
    // Keyed only on the message id, so revealed voters stay listed until another message is shown.
    val users = remember(msg.optString("id")) { mutableStateOf(emptyList<JSONObject>()) }
    val closed = poll.optBoolean("closed")
    Surface(shape = RoundedCornerShape(18.dp), color = eliPanel) {
        Column {
            RichPollCardBody(poll, poll.objects("options"), false, !closed, model, msg, selected, ids, poll.optInt("total"), rememberCoroutineScope(), closed, state.value.me?.optString("id").orEmpty(), users, state)
            users.value.forEach { user -> Text(displayName(user), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp), style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** The picture attached to the poll's question. */
@Composable
private fun PollPhoto(image: JSONObject, model: EliModel) {
    // The server-relative url is resolved by the api. The photo fills the width and is cropped to
    // at most 220dp high.
    AsyncImage(model.api.url(image.optString("url")).toString(), "Фото к вопросу", Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
}
