/*
 * Builds the per-index renderer for a lazy list of call records, resolving each caller's direct
 * chat, a person object and a matching summary before drawing MissedCallContent in a rounded
 * panel.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Every item must be a CallRecord or the cast throws. Without a non-group chat for the peer,
 * person falls back to id and name. A legacy: call id accepts any summary with the peer's id.
 */
fun MissedCallsItemContent(
    items: List<*>,
    state: AppState,
    summaries: List<Chat>,
    contactNames: ContactNameDirectory,
    model: EliModel,
    onCall: (Boolean, JSONObject) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val call = item as CallRecord
    val chat = state.chats.firstOrNull { !it.group && it.id == call.peer }
    val person = chat?.data ?: json("id" to call.peer, "name" to call.name)
    val summary = summaries.firstOrNull { it.id == call.peer && (call.id.startsWith("legacy:") || missedCallMatches(call, it)) }
    Surface(shape = RoundedCornerShape(22.dp), color = eliPanel) {
        MissedCallContent(contactNames, call, chat, person, model, onCall, summary)
    }
}
