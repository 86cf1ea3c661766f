@file:JvmName("MainActivityKt")

package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

// Search dialog: its remembered search state, the debounced user search
// and the list of requests, contacts and found users.
@Composable
internal fun SearchDialog(model: EliModel, onDismiss: () -> Unit) {
    val query = remember { mutableStateOf("") }
    val users = remember { mutableStateOf(listOf<JSONObject>()) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val appState by model.state.collectAsStateWithLifecycle()
    // Keyed on the query, so each keystroke cancels the running effect, including its delay and
    // search. Only a query left unchanged for 350 ms reaches the server. Results and error are
    // reset first so a previous query's results never show.
    LaunchedEffect(query.value) {
        users.value = emptyList()
        error.value = ""
        loading.value = false
        // Trimmed queries under 2 characters never search and leave the found list empty.
        if (query.value.trim().length < 2) return@LaunchedEffect
        // Debounce typing before searching
        delay(350)
        loading.value = true
        try {
            users.value = model.search(query.value.trim())
        } catch (e: CancellationException) {
            // Cancellation from a newer keystroke is rethrown so it is not captured as an incident
            // or shown as an error.
            throw e
        } catch (e: Exception) {
            model.app.incidents.capture(e)
            error.value = userFacingError(e)
        } finally {
            // Runs on cancellation too, so the spinner never sticks.
            loading.value = false
        }
    }
    FullPage("Контакты", onDismiss) { padding ->
        Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(20.dp), singleLine = true, label = { Text("Поиск пользователей") }, shape = RoundedCornerShape(18.dp), leadingIcon = { Icon(Icons.Default.Search, "Поиск") }, trailingIcon = { if (query.value.isNotEmpty()) IconButton(onClick = { query.value = "" }) { Icon(Icons.Default.Close, "Очистить") } })
            // Matches the raw, untrimmed query case-insensitively; a blank query lists every
            // non-group chat.
            val homeContacts = appState.chats.filter { !it.group && (query.value.isBlank() || it.name.contains(query.value, ignoreCase = true) || it.data.optString("email").contains(query.value, ignoreCase = true) || it.data.optString("username").contains(query.value, ignoreCase = true)) }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
                // Requests appear only while the query is blank and are not filtered by it.
                if (query.value.isBlank()) {
                    for ((direction, title) in listOf("incoming" to "Входящие заявки", "outgoing" to "Исходящие заявки")) {
                        val requests = appState.requests.filter { it.optString("direction") == direction }
                        if (requests.isNotEmpty()) {
                            item { Text(title, color = EliPalette.Muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                        }
                        items(requests) { request -> RequestRow(request, direction, model) }
                    }
                }
                if (homeContacts.isNotEmpty()) {
                    item { Text("Ваши контакты", color = EliPalette.Muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                }
                // Falls back to the chat id when the chat data has no email.
                items(homeContacts, key = { it.key }) { chat -> ContactRow(chat.name, chat.data.optString("email", chat.id), null) { model.open(chat); onDismiss() } }
                if (loading.value) {
                    item { LoadingBlock("Поиск пользователей") }
                }
                if (error.value.isNotBlank()) {
                    item { Text(error.value, color = EliPalette.Danger, modifier = Modifier.padding(20.dp)) }
                }
                // Found users that are not already direct contacts
                val foundUsers = users.value.filter { user -> appState.chats.none { !it.group && it.id == user.optString("id") } }
                if (foundUsers.isNotEmpty()) {
                    item { Text("Найденные пользователи", color = EliPalette.Muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                }
                // Keys must be unique in the LazyColumn, so two found users with the same id would
                // fail.
                items(foundUsers, key = { it.optString("id") }) { user -> ContactRow(user.displayName(), user.stringValue("email").ifBlank { user.stringValue("username") }, user.userAvatar(), remember(model, user) { SearchContactRequest(model, user, onDismiss) }) }
                // Requests are not counted, so this placeholder can appear below a list of
                // requests.
                if (homeContacts.isEmpty() && foundUsers.isEmpty() && !loading.value && error.value.isBlank()) {
                    item { Text(if (query.value.trim().length < 2) "Нет запросов" else "Нет найденных пользователей", color = EliPalette.Muted, modifier = Modifier.padding(20.dp)) }
                }
            }
        }
    }
}
