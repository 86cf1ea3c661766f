/*
 * Builds the form for creating or editing a favorites category: a name field, a preview card
 * tinted by the chosen hue, a hue slider, and a delete action shown only when an existing category
 * is passed. All edits write straight into caller-owned MutableState holders, so the caller reads
 * the results from them.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
fun FavoriteCategoryBarContent(name: MutableState<String>, dark: Boolean, hue: MutableFloatState, cat: JSONObject?, model: EliModel, editing: MutableState<JSONObject?>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Input is cut to its first 40 characters, so a 50-character paste keeps only the first
        // 40.
        NativeField("Название", name.value) { name.value = it.take(40) }
        Surface(shape = RoundedCornerShape(16.dp), color = categoryTone(hue.floatValue, dark)) {
            // Both the card background and the dot recompute from the current hue and dark flag,
            // giving a live preview.
            Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("●", color = categoryTone(hue.floatValue, dark, true), style = MaterialTheme.typography.headlineMedium); Text(name.value, fontWeight = FontWeight.Bold) }
        }
        // Hue is limited to 0 through 359, so 360 is never reached.
        Text("Цвет", color = eliMuted); Slider(value = hue.floatValue, onValueChange = { hue.floatValue = it }, valueRange = 0f..359f)
        // The DELETE request goes out first, then the filter is reset and editing is set to null.
        if (cat != null) TextButton({ model.operation("/api/favorites/categories/${cat.optString("id")}", method = "DELETE"); model.favoriteFilter(""); editing.value = null }) { Text("Удалить категорию", color = MaterialTheme.colorScheme.error) }
        if (cat != null) Text("Сообщения останутся в «Все»", color = eliMuted, style = MaterialTheme.typography.bodySmall)
    }
}
