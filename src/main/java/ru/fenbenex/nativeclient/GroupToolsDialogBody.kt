/*
 * Builds a scrollable group settings screen in Compose and sends every change to the server
 * through model.operation, using paths built from chat.id. The class keeps no state of its own: it
 * reads and writes the MutableState holders the caller passes in, and busy disables the photo,
 * save and add buttons while it is set. Avatar, name field and member list show current.data,
 * while request paths use chat. The admin-only calendar section keeps remembered state for the
 * selected chat and saves itself through a LaunchedEffect, but only after the user has edited it.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The caller owns every holder passed in here, so values such as name, selected and candidates
 * outlive this object and are shared with whatever else the caller renders.
 */
internal class GroupToolsDialogBody(
    private val model: EliModel,
    private val chat: Chat,
    private val current: Chat,
    private val scope: CoroutineScope,
    private val candidatePool: MutableState<List<JSONObject>>,
    private val participantQuery: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val creator: Boolean,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val photo: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val name: MutableState<String>,
    private val contactNames: ContactNameDirectory,
    private val me: String,
    private val appState: State<AppState>,
    private val candidates: MutableState<List<JSONObject>>,
    private val selected: MutableState<Set<String>>,
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Nothing in this file sets busy or error directly; they change only through the
            // caller or through loadGroupMemberCandidates, which receives both holders.
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) {
                Text(error.value, color = MaterialTheme.colorScheme.error)
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                EliAvatar(current.name, current.data, model, 72, true)
                // The picker is limited to image MIME types, and the chosen Uri goes to the
                // callback the launcher was registered with, not to this class.
                TextButton(
                    onClick = { photo.launch(arrayOf("image/*")) },
                    enabled = !busy.value,
                ) { Text("Фото") }
            }

            // Group names are capped at 32 characters.
            NativeField("Название группы", name.value) { name.value = it.take(32) }
            // The request sends the text exactly as typed, without trimming; the field has already
            // cut it to 32 characters.
            Button(
                onClick = { saveGroupName(model, chat, name) },
                enabled = name.value.isNotBlank() && !busy.value,
            ) { Text("Сохранить") }

            // The count comes from the server's member_count field (0 when absent), not from the
            // size of the members array listed below.
            Text("Участники (${current.data.optInt("member_count")})", style = MaterialTheme.typography.titleMedium)
            for (member in objects(current.data, "members")) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    EliAvatar(displayName(member, contactNames), member, model, 40)
                    Column(Modifier.weight(1f)) {
                        Text(displayName(member, contactNames))
                        // The typing key combines the chat id and member id, so typing in another
                        // chat does not mark this member.
                        GroupMemberPresence(member, appState.value.typingPeers.contains(groupTypingKey(chat.id, member.optString("id"))))
                        if (member.optString("id") == current.data.optString("creator_id")) {
                            Text("Создатель", color = EliMuted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    ContactRequestButton(member.optString("id"), model, true)
                    // Only the creator sees Remove, and never on their own row; the request sends
                    // a one-element array of ids.
                    if (creator && member.optString("id") != me) {
                        ConfirmButton(
                            "Удалить",
                            "Удалить ${displayName(member, contactNames)} из группы?",
                        ) { model.operation("/groups/${chat.id}/members", json("remove_member_ids" to JSONArray(listOf(member.optString("id"))))) }
                    }
                }
            }
            // loadGroupMemberCandidates runs in the caller's coroutine scope and gets the busy,
            // error, candidate and selection holders, then opens the caller's add page.
            TextButton(
                onClick = { scope.launch { loadGroupMemberCandidates(model, chat, busy, error, candidates, candidatePool, participantQuery, selected, adding) } },
                enabled = !busy.value,
            ) { Text("Добавить участников") }

            if (appState.value.me?.optBoolean("is_admin") == true) {
                // Keying remember on chat.id reloads the URL and weekly flag from current.data
                // when the group changes; otherwise local edits survive recomposition even if
                // current.data is refreshed.
                val calUrl = remember(chat.id) { mutableStateOf(current.data.optString("calendar_url")) }
                val calWeekly = remember(chat.id) { mutableStateOf(current.data.optBoolean("calendar_weekly")) }
                // The flag starts false, so the effect's first run, which happens on entering
                // composition, does not send back the values just loaded.
                val calDirty = remember { mutableStateOf(false) }
                // Saves the calendar settings once they have been edited.
                LaunchedEffect(calendarUrl(calUrl), weeklyEnabled(calWeekly)) {
                    // The effect restarts on every change to either key, so each edit, including
                    // each keystroke in the URL field, sends its own save request while the flag
                    // is set.
                    if (isCalendarDirty(calDirty)) {
                        model.operation("/groups/${chat.id}", json("calendar_url" to calendarUrl(calUrl).trim(), "calendar_weekly" to weeklyEnabled(calWeekly)))
                        // Clearing the flag means later recompositions with the same keys do not
                        // send the save again.
                        setCalendarDirty(calDirty, false)
                    }
                }
                Text("Календарь", style = MaterialTheme.typography.titleMedium)
                NativeField("Ссылка на календарь ICS", calendarUrl(calUrl)) {
                    setCalendarUrl(calUrl, it)
                    setCalendarDirty(calDirty, true)
                }
                SwitchRow("отпр. еженедельно", "Понедельник, 09:00 (Москва)", weeklyEnabled(calWeekly)) {
                    setWeeklyEnabled(calWeekly, it)
                    setCalendarDirty(calDirty, true)
                }
                // Publishing uses the URL currently typed (trimmed), whether or not the effect has
                // saved it yet.
                TextButton(
                    onClick = { sendWeekEvents(model, chat, calUrl) },
                    enabled = calendarUrl(calUrl).isNotBlank(),
                ) { Text("Опубликовать неделю сейчас") }
            }

            // Leaving also closes the open chat (leave), and the dialog closes right after the call
            // returns.
            ConfirmButton("Покинуть группу", "Выйти из этой группы?") {
                model.operation("/groups/${chat.id}/leave", leave = true)
                onDismiss()
            }
            if (creator) {
                ConfirmButton(
                    "Удалить группу",
                    "Удалить группу и её переписку для всех участников? Это действие нельзя отменить.",
                ) {
                    // Deletion uses the DELETE method on the group path itself, closes the open
                    // chat and is offered only to the creator.
                    model.operation("/groups/${chat.id}", method = "DELETE", leave = true)
                    onDismiss()
                }
            }
        }
    }
}

private fun saveGroupName(
    model: EliModel,
    chat: Chat,
    name: MutableState<String>,
) {
    model.operation("/groups/${chat.id}/name", json("name" to name.value))
}

/**
 * These small accessors only read or write the holder's value; the composable calls them so the
 * calendar state goes through one place.
 */
private fun calendarUrl(state: MutableState<String>): String =
    state.value

private fun weeklyEnabled(state: MutableState<Boolean>): Boolean =
    state.value

private fun setWeeklyEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCalendarDirty(state: MutableState<Boolean>): Boolean =
    state.value

private fun setCalendarDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Posts the trimmed URL to the group's send-week-events path; the weekly flag is not included in
 * this request.
 */
private fun sendWeekEvents(
    model: EliModel,
    chat: Chat,
    calendarUrl: MutableState<String>,
) {
    model.operation(
        "/groups/${chat.id}/send-week-events",
        json("calendar_url" to calendarUrl.value.trim()),
    )
}

private fun setCalendarUrl(state: MutableState<String>, value: String) {
    state.value = value
}
