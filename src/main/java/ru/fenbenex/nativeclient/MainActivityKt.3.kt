package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.collections.toList

// Full-page form that creates a group from a name and a set of chosen contacts.
@Composable
internal fun GroupDialog(chats: List<Chat>, model: EliModel, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // Selection holds the contacts' user ids (Chat.id), which the request sends as member_ids.
    // Each toggle replaces the whole immutable set, so the state write triggers recomposition of
    // the counter, rows and button.
    val sel = remember { mutableStateOf<Set<String>>(emptySet()) }
    FullPage(title = "Новая группа", onDismiss = onDismiss) { pad ->
        Column(Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize().padding(horizontal = 20.dp)) {
            OutlinedTextField(name, { name = it }, label = { Text("Название группы") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), shape = RoundedCornerShape(16.dp))
            Text("Участники: ${sel.value.size}", color = EliMuted, modifier = Modifier.padding(bottom = 12.dp))
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by chat key, so keys must be unique; a selected id stays
                // selected if the list reorders.
                items(chats, key = { it.key }) { c ->
                    val on = sel.value.contains(c.id)
                    // The row click and the checkbox run the same toggle, so tapping either adds
                    // or removes the id once.
                    ListItem(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { sel.value = if (on) sel.value - c.id else sel.value + c.id },
                        leadingContent = { EliAvatar(c.name, c.data, model, 42) },
                        headlineContent = { Text(c.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingContent = { Checkbox(on, { sel.value = if (on) sel.value - c.id else sel.value + c.id }, colors = CheckboxDefaults.colors(checkedColor = EliAccent)) },
                        colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent)
                    )
                }
            }
            // Only a blank name disables this; an empty selection is still submitted. The name is
            // passed untrimmed, and the ids go in the order they were picked.
            Button({ model.createGroup(name, sel.value.toList()); onDismiss() }, enabled = name.isNotBlank(), modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp).height(50.dp)) { Text("Создать группу") }
        }
    }
}
