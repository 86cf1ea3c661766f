/*
 * Builds the Compose settings screen for a group chat: it shows values read from `current` and
 * sends each edit to the server through `model.operation`, using paths built from `chat.id`. The
 * caller owns the busy flag, error text, name draft and member selection as MutableState, and this
 * class only reads and writes them. While `busy` is true, the photo, save and add buttons are
 * disabled. Removing members and deleting the group depend on `creator`, and the calendar section
 * depends on the signed-in user's `is_admin` field in `appState`. Leaving or deleting issues the
 * operation and then calls `onDismiss` straight away.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.collections.listOf

/**
 * Takes all dialog inputs through the constructor, so the caller only passes window padding at
 * render time. Shared state survives recomposition because the caller keeps it; this class
 * remembers nothing except the calendar fields.
 */
internal class GroupToolsDialogContent(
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
    private val me: String,
    private val candidates: MutableState<List<JSONObject>>,
    private val selected: MutableState<Set<String>>,
    private val adding: MutableState<Boolean>,
    private val appState: State<AppState>,
) {
    /**
     * As an operator, `invoke` lets an instance be called like a composable function, for example
     * `content(padding)`, inside a scaffold.
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues,
    ) {
        // The outer padding and consumeWindowInsets come before fillMaxSize and scrolling, so
        // insets are applied once. The 20dp padding sits inside verticalScroll, so it scrolls
        // along with the content.
        Column(
            modifier = Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The progress bar is shown only while an operation is in flight.
            if (busy.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // An empty or whitespace-only error string hides the error line entirely.
            if (error.value.isNotBlank()) {
                Text(
                    error.value,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EliAvatar(
                    current.name,
                    current.data,
                    model,
                    72,
                    true,
                )
                TextButton(
                    onClick = { photo.launch(arrayOf("image/*")) },
                    enabled = (busy.value xor true),
                ) {
                    Text("Фото")
                }
            }
            // Input is capped at 32 characters: pasting 40 characters keeps only the first 32.
            NativeField(
                "Название группы",
                name.value,
                onValueChange = { name.value = it.take(32) },
            )
            // Sends the current draft. The button stays disabled for a blank name such as "   " or
            // while busy.
            Button(
                onClick = {
                    model.operation(
                        "/groups/${chat.id}/name",
                        json("name" to name.value),
                    )
                },
                enabled = (name.value.isNotBlank() && busy.value.not()),
            ) {
                Text("Сохранить")
            }
            // If the server data has no `member_count`, `optInt` yields 0, so the header shows
            // "(0)".
            Text(
                text = "Участники (${current.data.optInt("member_count")})",
                style = MaterialTheme.typography.titleMedium,
            )
            // Renders one row per member object from the `members` array in `current.data`.
            objects(current.data, "members").forEach { member ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    EliAvatar(
                        member.displayName(),
                        member,
                        model,
                        40,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(member.displayName())
                        // The creator label appears when the member's id string equals the group's
                        // `creator_id`.
                        if (member.optString("id") == current.data.optString("creator_id")) {
                            Text(
                                "Создатель",
                                color = EliMuted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    ContactRequestButton(
                        member.optString("id"),
                        model,
                        true,
                    )
                    // The remove button appears only for the creator and never on the creator's
                    // own row. It sends a one-element `remove_member_ids` array after
                    // confirmation.
                    if (creator && member.optString("id") != me) {
                        ConfirmButton(
                            label = "Удалить",
                            prompt = "Удалить ${member.displayName()} из группы?",
                            onConfirm = {
                                model.operation(
                                    "/groups/${chat.id}/members",
                                    json(
                                        "remove_member_ids" to JSONArray(
                                            listOf(member.optString("id"))
                                        )
                                    ),
                                )
                            },
                        )
                    }
                }
            }
            // `addSelected` suspends, so it runs in the caller's scope rather than in composition.
            // It reads `selected` at the moment it runs.
            TextButton(
                onClick = { scope.launch { addSelected() } },
                enabled = (busy.value xor true),
            ) {
                Text("Добавить")
            }
            val admin = appState.value.me
            // The calendar section shows only when `me` is present and its `is_admin` is true; a
            // null `me` or a missing flag hides it.
            if (admin?.optBoolean("is_admin") == true) {
                // Keyed on `chat.id`, so switching to another chat reloads these fields from
                // `current.data`.
                var calendarUrl by remember(chat.id) { mutableStateOf(current.data.optString("calendar_url")) }
                var calendarWeekly by remember(chat.id) { mutableStateOf(current.data.optBoolean("calendar_weekly")) }
                // Set once the user edits the calendar settings
                var calendarOpen by remember { mutableStateOf(false) }
                // The effect runs on first composition and again after every change to the URL or
                // toggle. The `calendarOpen` guard stops the initial values from being sent back
                // unchanged. Once the user edits, every keystroke sends a save with the trimmed
                // URL.
                LaunchedEffect(calendarUrl, calendarWeekly) {
                    if (calendarOpen) {
                        model.operation(
                            "/groups/${chat.id}/calendar",
                            json(
                                "calendar_url" to calendarUrl.trim(),
                                "calendar_weekly" to calendarWeekly,
                            ),
                        )
                    }
                }
                Text(
                    "Календарь",
                    style = MaterialTheme.typography.titleMedium,
                )
                NativeField(
                    "Ссылка на календарь ICS",
                    calendarUrl,
                    onValueChange = {
                        calendarUrl = it
                        calendarOpen = true
                    },
                )
                // Flipping the switch also sets `calendarOpen`, so the effect above saves the new
                // weekly setting.
                SwitchRow("отпр. еженедельно", "Понедельник, 09:00 (Москва)", calendarWeekly) {
                    calendarWeekly = it
                    calendarOpen = true
                }
                // Sends the trimmed URL currently in the field, whether or not the effect has
                // saved it yet.
                TextButton(
                    onClick = {
                        model.operation(
                            "/groups/${chat.id}/send-week-events",
                            json("calendar_url" to calendarUrl.trim()),
                        )
                    },
                    enabled = calendarUrl.isNotBlank(),
                ) {
                    Text("Отправить")
                }
            }
            // Passes `leave = true` and closes the dialog at once, without waiting for the
            // operation to finish.
            ConfirmButton(
                label = "Покинуть группу",
                prompt = "Выйти из этой группы?",
                onConfirm = {
                    model.operation("/groups/${chat.id}/leave", leave = true)
                    onDismiss()
                },
            )
            // Only the creator sees this. It sends a DELETE to the group path with `leave = true`,
            // then dismisses.
            if (creator) {
                ConfirmButton(
                    label = "Удалить группу",
                    prompt = "Удалить группу и её переписку для всех участников? Это действие нельзя отменить.",
                    onConfirm = {
                        model.operation(
                            "/groups/${chat.id}",
                            method = "DELETE",
                            leave = true,
                        )
                        onDismiss()
                    },
                )
            }
        }
    }

    /**
     * Turns the selected id set into a list, in the set's iteration order, and hands it with the
     * chat to `model.addMembers`.
     */
    private suspend fun GroupToolsDialogContent.addSelected() {
        val ids = selected.value.toList()
        model.addMembers(chat, ids)
    }
}
