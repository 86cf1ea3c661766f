/*
 * Renders a picker for choosing call contacts as a Compose column: a search field, an optional row
 * of saved call sets, chips for the current selection and a filtered checkbox list of contacts.
 * All mutable state lives in State objects passed in by the caller and is read and written through
 * delegated properties, so every change reaches the caller and triggers recomposition here.
 * Selection size is capped at limit both when toggling one contact and when applying a saved set.
 * In invite mode the set row and save button are hidden. Saving only writes a fresh random id to
 * saveId and sets saveSet to true, leaving the rest to whoever owns those states.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundles the picker's inputs and shared states and is drawn by calling the instance with scaffold
 * padding; valid holds the ids a saved set's participants must match to be kept.
 */
private class ContactCallPickerBody(
    private val invite: Boolean,
    private val state: AppState,
    private val contacts: List<Chat>,
    private val limit: Int,
    private val model: EliModel,
    private val queryState: MutableState<String>,
    private val selectedState: MutableState<Set<String>>,
    private val saveIdState: MutableState<String>,
    private val saveSetState: MutableState<Boolean>,
    private val workspaceState: State<JSONObject?>,
    private val valid: Set<String>,
    private val presetScope: CoroutineScope,
    private val errorState: MutableState<String>,
) {
    /**
     * Delegates to the caller's states: reads inside invoke subscribe this composition, and writes
     * go straight back to the caller; workspaceJson and errorText are read only here.
     */
    private var queryText by queryState
    private var selected by selectedState
    private var saveId by saveIdState
    private var saveSet by saveSetState
    private val workspaceJson by workspaceState
    private val errorText by errorState

    // Removes a selected contact, or adds it while the limit is not reached.
    private fun toggleSelection(id: String) {
        // With limit 3 and selected {a, b, c}, toggling d leaves the set unchanged, while toggling
        // b yields {a, c}.
        selected = if (id in selected) selected - id else if (selected.size < limit) selected + id else selected
    }

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // consumeWindowInsets marks the scaffold padding as used so nested content does not apply
        // the same insets again, and the second padding adds a horizontal gutter.
        Column(
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .fillMaxSize()
                .padding(horizontal = 16.dp),
        ) {
            // The field only stores raw text; the contact list below is filtered from it on every
            // recomposition.
            Spacer(Modifier.height(8.dp)); OutlinedTextField(value = queryText, onValueChange = { queryText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Поиск по контактам") }, leadingIcon = { Icon(Icons.Outlined.Search, "Поиск") }, singleLine = true, shape = RoundedCornerShape(18.dp))
            if (!invite) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Наборы", color = eliMuted, style = MaterialTheme.typography.labelMedium)
                    // Enabled only while something is selected; each click writes a new UUID, so
                    // repeated saves never reuse an id.
                    TextButton(
                        onClick = { saveId = UUID.randomUUID().toString(); saveSet = true },
                        enabled = selected.isNotEmpty(),
                        modifier = Modifier.semantics { contentDescription = "Сохранить состав" },
                    ) { Text("Сохранить") }
                }
                // The current user's id from state.me is passed with the workspace JSON to
                // visibleWorkspace, and the call_sets objects of the result are listed; this is
                // recomputed on every recomposition.
                val callSets =
                    visibleWorkspace(state.me?.optString("id").orEmpty(), workspaceJson).objects("call_sets")
                if (callSets.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Set chips never show as selected, and clicking one replaces the whole
                        // selection instead of merging. Example: participant_ids [a, x, b, c] with
                        // x not in valid and limit 2 gives {a, b}; a missing array gives an empty
                        // selection.
                        callSets.forEach { callSet ->
                            InputChip(
                                selected = false,
                                onClick = {
                                    // Takes the set's participants that are still valid contacts, up to the limit.
                                    val participants = callSet.optJSONArray("participant_ids") ?: JSONArray()
                                    val ids =
                                        (0 until participants.length())
                                            .map { i -> participants.optString(i) }
                                            .filter { valid.contains(it) }
                                            .take(limit)
                                    selected = ids.toSet()
                                },
                                label = {
                                    Text(callSet.optString("name", "Рабочий набор").take(22))
                                },
                                trailingIcon = {
                                    callSet.optString("logo_attachment_id").takeIf(String::isNotBlank)?.let {
                                        // Drawn only when the set has a non-blank
                                        // logo_attachment_id, using the first character of the set
                                        // name as its initial; the chip label above is cut to 22
                                        // characters.
                                        EliAvatar(
                                            null,
                                            callSet.optString("name").take(1),
                                            Modifier.size(18.dp),
                                            signedUrl(presetScope, model, errorState = errorState),
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
            // Shows the shared error text whenever it is non-blank; errorState is the same object
            // handed to signedUrl above.
            if (errorText.isNotBlank()) Text(
                errorText,
                color = MaterialTheme.colorScheme.error,
            )
            // Reads the selection once so the chip row iterates one consistent set during this
            // composition.
            val selectedNow = selected
            if (selectedNow.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label is looked up by id in contacts, so an id with no matching contact
                    // shows a bare "@"; since every chip here is selected, clicking it always
                    // removes it.
                    selectedNow.forEach { id ->
                        InputChip(
                            selected = true,
                            onClick = { toggleSelection(id) },
                            label = {
                                Text("@" + contacts.firstOrNull { it.id == id }?.name.orEmpty())
                            },
                            trailingIcon = { Icon(Icons.Outlined.Close, "Убрать") },
                        )
                    }
                }
            }
            Text(
                "Контакты",
                Modifier.padding(top = 10.dp, bottom = 2.dp),
                color = eliMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            // Case-insensitive substring match on name or username; an empty query matches
            // everyone because every string contains the empty string. Example: "ann" matches a
            // contact named "Anna".
            val q = queryText
            val filtered =
                contacts.filter { it.name.contains(q, true) || it.data.optString("username").contains(q, true) }
            // weight(1f) gives the list whatever height is left in the column, so it scrolls
            // instead of pushing the column taller.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp)) {
                // The empty-state item is only added when nothing matches, and items below then
                // adds no rows, so the two never show together.
                if (filtered.isEmpty()) {
                    item {
                        ContactsEmptyState(contacts)
                    }
                }
                // Rows are keyed by chat id, which must be unique among the filtered contacts as
                // LazyColumn requires. Unchecked boxes become disabled once the limit is reached,
                // while checked ones stay enabled so they can still be removed.
                items(filtered, key = { it.id }) { chat ->
                    ListItem(headlineContent = {
                        Text(
                            chat.name,
                            fontWeight = FontWeight.Medium
                        )
                    },
                             supportingContent = {
                                 Text(
                                     chat.data.optString("username").takeIf(String::isNotBlank)
                                         ?.let { "@$it" } ?: "контакт",
                                 )
                             }, leadingContent = {
                            ContactAvatar(
                                chat,
                                model
                            )
                        }, trailingContent = {
                            Checkbox(
                                checked = chat.id in selected,
                                onCheckedChange = { toggleSelection(chat.id) },
                                enabled = chat.id in selected || selected.size < limit,
                            )
                        },
                                )
                }
            }
        }
    }
}
