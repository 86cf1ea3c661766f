/*
 * Works out which contact action applies to a user id and renders a card for a shared contact.
 * contactAction reads the current AppState in a fixed priority order and returns a string code.
 * ContactRequestButton turns that code into a label, an icon and a click handler.
 * SharedContactCard starts from the shared JSON, loads a fuller card from the server and passes
 * its can_request_contact flag to the button. Both composables collect model.state, so changes to
 * chats or requests re-render them.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The checks run in order and the first match wins. A blank or own id gives "self", an existing
 * non-group chat gives "accepted", and an id in contactSending gives "sending". Pending requests
 * come next, outgoing before incoming. Only when nothing matches does allowed choose between "add"
 * and "blocked". For example, a user with both a direct chat and an incoming request yields
 * "accepted".
 */
internal fun contactAction(id: String, state: AppState, allowed: Boolean = true): String {
    if (id.isBlank()) return "self"
    if (id == state.me?.optString("id")) return "self"
    if (state.chats.any { !it.group && it.id == id }) return "accepted"
    if (id in state.contactSending) return "sending"
    if (state.requests.any { it.optJSONObject("user")?.optString("id") == id && it.optString("direction") == "outgoing" }) return "outgoing"
    if (state.requests.any { it.optJSONObject("user")?.optString("id") == id && it.optString("direction") == "incoming" }) return "incoming"
    return if (allowed) "add" else "blocked"
}

@Composable
internal fun ContactRequestButton(
    id: String,
    model: EliModel,
    compact: Boolean = false,
    canRequest: Boolean = true,
) {
    val state by model.state.collectAsStateWithLifecycle()
    val action = contactAction(id, state, canRequest)
    // The else branch labels "add". "self" also lands there, but that label is never shown because
    // of the early return below.
    val label = when (action) {
        "accepted" -> "В контактах"
        "blocked" -> "Заявки недоступны"
        "outgoing" -> "Запрос отправлен"
        "incoming" -> "Принять запрос"
        "sending" -> "Отправляем…"
        else -> "Добавить контакт"
    }
    // Nothing is rendered for a blank id or the user's own id.
    if (action == "self") return
    // Only "add" and "incoming" are clickable. Every other state shows a disabled button or a
    // static icon.
    val enabled = action == "add" || action == "incoming"
    // The lambda is keyed on action, so it is rebuilt when the state moves on. For example, once
    // "incoming" becomes "accepted", a click no longer calls respondRequest.
    val click: () -> Unit = remember(action, id, model) {
        { if (action == "incoming") model.respondRequest(id, true) else model.contactRequest(id) }
    }
    if (compact) {
        if (enabled) {
            IconButton(onClick = click) { Icon(Icons.Rounded.PersonAdd, label) }
        } else {
            // In compact mode, a non-clickable state shows Person for an existing contact and
            // Check for every other disabled state.
            Icon(
                if (action == "accepted") Icons.Rounded.Person else Icons.Rounded.Check,
                label,
                Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        FilledTonalButton(onClick = click, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            // The icon has no content description because the Text beside it already carries the
            // label.
            Icon(
                if (action == "accepted" || action == "outgoing") Icons.Rounded.Check else Icons.Rounded.PersonAdd,
                null,
                Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(label, maxLines = 1)
        }
    }
}

@Composable
internal fun SharedContactCard(shared: JSONObject, model: EliModel) {
    val directory = LocalContactNames.current
    val id = shared.optString("id")
    val appState by model.state.collectAsStateWithLifecycle()
    // Details are remembered per id, so a new id starts again from null and uses the fallback
    // below.
    val detailsState = remember(id) { mutableStateOf<JSONObject?>(null) }
    val requests = appState.requests
    // Only chat keys are passed to the effect, so it restarts when chats are added or removed, not
    // when their contents change.
    val chats = appState.chats.map { it.key }
    // The card is refetched whenever requests or chat membership change, which keeps
    // can_request_contact in step after sending or accepting a request.
    LaunchedEffect(id, requests, chats) {
        if (id.isBlank()) return@LaunchedEffect
        try {
            detailsState.value = model.api.request("/contacts/card/$id").getJSONObject("user")
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            model.app.incidents.capture(cause)
        }
    }
    // Until a fetch succeeds, a minimal user is built from the shared JSON and the local name
    // directory.
    val user = detailsState.value ?: JSONObject()
        .put("id", id)
        .put("name", displayName(shared, directory))
        .put("avatar", shared.optString("avatar"))
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                EliAvatar(displayName(user, directory), user, model, 48)
                Column(Modifier.weight(1f)) {
                    Text(
                        displayName(user, directory),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text("Контакт Eli", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The username gets exactly one leading @, so "ann" and "@ann" both show as "@ann".
            // Blank fields are dropped.
            listOf(
                user.optString("username").takeIf { it.isNotBlank() }?.let { "@${it.removePrefix("@")}" }.orEmpty(),
                user.optString("phone"),
                user.optString("email"),
            ).filter { it.isNotBlank() }.forEach {
                Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            // Requests are allowed by default while details are loading or when the server omits
            // the flag.
            ContactRequestButton(id, model, canRequest = detailsState.value?.optBoolean("can_request_contact", true) ?: true)
        }
    }
}
