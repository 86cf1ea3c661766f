/*
 * Lets the user pick up to `limit` contacts from the app's chats for a group call, or for adding
 * participants when `requireAllConnected` is true, and passes the mode flag and chosen ids to
 * `onStart`. The candidate list is rebuilt from `state.chats` on every recomposition, while the
 * selection lives in a remembered set that is trimmed whenever the candidates or the limit change.
 * Saved contact sets from the workspace can fill the selection in one tap. The current selection
 * can be stored as a set through a dialog that calls `model.saveContactSet` on the composition's
 * coroutine scope.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun ContactCallPicker(
    state: AppState,
    model: EliModel,
    onDismiss: () -> Unit,
    excludeIds: Set<String> = emptySet(),
    limit: Int = 5,
    requireAllConnected: Boolean = false,
    onStart: (Boolean, List<String>) -> Unit,
) {
    val workspaceState by model.workspace.collectAsStateWithLifecycle()
    // Starts as a fresh random id, so a new set gets its own id; tapping a saved set replaces it
    // with that set's id, and a later save then sends that id instead.
    var setId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var saveSetShown by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf("") }
    var savedName by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

LaunchedEffect(Unit) {
    // Runs once when the picker enters composition; a failed refresh is ignored so the picker
    // still works with the current workspace data, while cancellation is rethrown so the coroutine
    // stops when the picker leaves.
    try {
        model.refreshWorkspace()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}

    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val query = remember { mutableStateOf("") }
    val connectedState = model.app.signal.connected.collectAsStateWithLifecycle()
    // Keeps only one-to-one chats that are not excluded, not a service peer and not the user's own
    // id; a missing `is_contact` counts as a contact, and `contact_status` must be blank or
    // accepted. `distinctBy` keeps the first chat for each id.
    val candidates = state.chats.filter {
        !excludeIds.contains(it.id) &&
            !it.group &&
            !isEliServicePeer(it.data) &&
            it.id != state.me?.optString("id") &&
            it.data.optBoolean("is_contact", true) &&
            (it.data.optString("contact_status").isBlank() || it.data.optString("contact_status") == "accepted")
    }.distinctBy { it.id }
    val candidateIds = candidates.map { it.id }.toSet()
    // Drop selections that are no longer valid candidates and keep at most `limit` of them.
    LaunchedEffect(candidateIds, limit) {
        // Example with limit 2: selected {a, b, c} and candidates {b, c, d} give {b, c}. A
        // negative limit is coerced to 0, so `take` gets a valid count and the selection becomes
        // empty.
        selected.value = selected.value.intersect(candidateIds).take(limit.coerceAtLeast(0)).toSet()
    }
    FullPage(
        if (requireAllConnected) "Добавить участников" else "Групповой звонок",
        onDismiss,
        {
            TextButton(
                onClick = { onStart(requireAllConnected, selected.value.toList()) },
                enabled = connectedState.value && selected.value.isNotEmpty() && selected.value.size <= limit,
            ) { Text(if (requireAllConnected) "Добавить" else "Позвонить") }
        },
    ) {
        NativeField("Поиск", query.value) { query.value = it }
        Text("${selected.value.size}/$limit")
        if (!requireAllConnected) {
            val sets = workspaceState.optJSONArray("contact_sets")
            if (sets != null) {
                for (index in 0 until sets.length()) {
                    val contactSet = sets.optJSONObject(index) ?: continue
                    Text(
                        contactSet.optString("name"),
                        Modifier.clickable {
                            val members = contactSet.optJSONArray("members")
                            val ids = if (members == null) emptyList() else (0 until members.length()).map { members.optString(it) }
                            setId = contactSet.optString("id")
                            // Set members that are not current candidates are dropped, and then
                            // the first `limit` are kept in member order. With members [x, a, b],
                            // limit 1 and candidates a and b, the result is {a}.
                            selected.value = ids.filter { it in candidateIds }.take(limit.coerceAtLeast(0)).toSet()
                        },
                    )
                }
            }
        }
        val needle = query.value.trim()
        candidates.forEach { chat ->
            val name = chat.data.optString("name").ifBlank { chat.id }
            // The search is a case-insensitive substring match on the trimmed query. Chats hidden
            // by the search keep their selection, so the count and the start button still include
            // them.
            if (needle.isEmpty() || name.contains(needle, ignoreCase = true)) {
                Row(
                    Modifier.clickable { toggle(limit, selected, chat.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = selected.value.contains(chat.id),
                        onCheckedChange = { toggle(limit, selected, chat.id) },
                    )
                    Text(name)
                }
            }
        }
        TextButton(
            onClick = {
                errorText = ""
                saveSetShown = true
            },
            enabled = selected.value.isNotEmpty(),
        ) { Text("Сохранить набор") }
    }
    if (saveSetShown) {
        AlertDialog(
            onDismissRequest = { saveSetShown = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The dialog closes only after a successful save; on failure it stays
                            // open and shows the exception message or a fallback text.
                            model.saveContactSet(setId, savedName.trim(), selected.value.toList())
                            saveSetShown = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            errorText = e.message ?: "Не удалось сохранить"
                        }
                    }
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { saveSetShown = false }) { Text("Отмена") } },
            title = { Text("Сохранить набор") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    NativeField("Название", savedName) { savedName = it }
                    if (errorText.isNotBlank()) Text(errorText)
                }
            },
        )
    }
}

private fun toggle(limit: Int, selected: MutableState<Set<String>>, id: String) {
    // A tap removes an already selected id, and adds a new one only while fewer than `limit` are
    // selected. With limit 5 and five selected, tapping an unselected contact changes nothing.
    selected.value = if (selected.value.contains(id)) selected.value - id else if (selected.value.size < limit) selected.value + id else selected.value
}
