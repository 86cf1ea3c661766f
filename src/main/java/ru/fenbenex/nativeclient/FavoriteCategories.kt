/*
 * Shows a horizontally scrolling bar of favorite-category chips with an add/edit dialog, plus a
 * separate dialog for picking a category. Both read the category list and the selected category
 * from model.state and turn taps, drags and saves into model calls instead of changing that list
 * themselves. While a chip is dragged, the bar rewrites its own copy of the order and sends it
 * once when the drag ends. After that it follows the stored order again. Every chip, border and
 * preview colour comes from categoryTone, which feeds one hue through fixed saturation and value
 * levels.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fills are pale on a light theme and dark on a dark one; text and borders flip this with more
 * saturation so they contrast with the fill. For example, hue 210 with dark=false gives fill
 * hsv(210, 0.3, 0.96) and text hsv(210, 0.48, 0.46).
 */
internal fun categoryTone(hue: Float, dark: Boolean, foreground: Boolean = false) =
    Color.hsv(hue, if (foreground) 0.48f else 0.3f, if (foreground) if (dark) 0.96f else 0.46f else if (dark) 0.22f else 0.96f)

/**
 * Taps filter by category, a double tap or the pencil opens the edit dialog, plus opens it empty,
 * and a horizontal drag reorders chips.
 */
@Composable
fun FavoriteCategoryBar(model: EliModel) {
    val state by model.state.collectAsStateWithLifecycle()
    // Holds the category open in the dialog; when it is null and adding is false, no dialog is
    // shown.
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var adding by remember { mutableStateOf(false) }
    // The list actually drawn. It starts as the stored order and differs from it only during a
    // drag.
    var order by remember { mutableStateOf(state.favoriteCategories) }
    var dragging by remember { mutableStateOf(false) }
    // The drag handler finds this chip's current index through orderState, because the index
    // shifts after every swap.
    val orderState = rememberUpdatedState(order)
    // Follow the stored order unless a drag is in progress
    LaunchedEffect(state.favoriteCategories, dragging) { if (!dragging) order = state.favoriteCategories }
    // Background luminance below 0.5 counts as a dark theme and picks which tone levels
    // categoryTone uses.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                val allTone = 210f
                // The "all" chip sends an empty id to favoriteFilter and is outlined while
                // favoriteCategory is blank.
                Surface(Modifier.padding(vertical = 8.dp).clickable { model.favoriteFilter("") }, shape = RoundedCornerShape(14.dp), color = categoryTone(allTone, dark),
                    border = if (state.favoriteCategory.isBlank()) BorderStroke(1.dp, categoryTone(allTone, dark, true)) else null) {
                    Text("Все", Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = categoryTone(allTone, dark, true), maxLines = 1)
                }
                // Keying by id ties each chip's composition to its category, not to its position.
                order.forEach { category -> key(category.optString("id")) {
                    val id = category.optString("id")
                    // A category without a hue gets 210, the same tone as the "all" chip.
                    val tone = category.optDouble("hue", 210.0).toFloat()
                    val selected = state.favoriteCategory == id
                    // Keyed on id (and the chip under key(id)) so each chip keeps its own drag
                    // offset and its running drag gesture when the list order changes.
                    val dragOffset = remember(id) { mutableFloatStateOf(0f) }
                    // combinedClickable separates a double tap, which edits, from a single tap,
                    // which filters by this id.
                    Surface(Modifier.padding(vertical = 8.dp).combinedClickable(onDoubleClick = { editing = category }, onClick = { model.favoriteFilter(id) })
                        .pointerInput(id) {
                            // On drag end the flag is cleared and the whole id list of order is
                            // posted to the reorder endpoint, even if nothing moved. On cancel
                            // only the flag is cleared, so the effect resets order to the stored
                            // list and the local moves are lost.
                            detectHorizontalDragGestures(
                                onDragStart = { dragging = true; dragOffset.floatValue = 0f },
                                onHorizontalDrag = { change, amount ->
                                    change.consume(); dragOffset.floatValue += amount
                                    val index = orderState.value.indexOfFirst { it.optString("id") == id }
                                    val target = when {
                                        // Once the offset passes 24 px, the chip swaps with its
                                        // neighbour. The offset then resets, so one long drag
                                        // walks the chip one slot per 24 px. For example, offset
                                        // -30 at index 2 gives target 1. At index 0 the target is
                                        // -1, which is outside indices, so nothing moves and the
                                        // offset keeps growing.
                                        dragOffset.floatValue < -24f -> index - 1
                                        dragOffset.floatValue > 24f -> index + 1
                                        else -> -1
                                    }
                                    if (index >= 0 && target in orderState.value.indices) {
                                        // The chips move locally while dragging; the final order
                                        // is sent when the drag ends, and the effect above then
                                        // follows state.favoriteCategories again.
                                        val next = orderState.value.toMutableList()
                                        // The target is always next to index, so removing and
                                        // reinserting just swaps the two neighbours.
                                        val moved = next.removeAt(index)
                                        next.add(target, moved)
                                        order = next
                                        dragOffset.floatValue = 0f
                                    }
                                },
                                onDragEnd = { dragging = false; model.operation("/api/favorites/categories/reorder", json("ids" to JSONArray(order.map { it.optString("id") }))) },
                                onDragCancel = { dragging = false }
                            )
                        },
                        shape = RoundedCornerShape(14.dp), color = categoryTone(tone, dark), border = if (selected) BorderStroke(1.dp, categoryTone(tone, dark, true)) else null) {
                        Text(category.optString("name"), Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = categoryTone(tone, dark, true), maxLines = 1)
                    }
                } }
            }
            // Opens the dialog in add mode with editing still null.
            IconButton({ adding = true }) { Text("＋") }
            if (state.favoriteCategory.isNotBlank()) {
                // Shown only while a category is selected. If the selected id is not in the stored
                // list, editing stays null and no dialog opens.
                IconButton({ editing = state.favoriteCategories.firstOrNull { it.optString("id") == state.favoriteCategory } }) { Text("✎") }
            }
        }
    }
    if (adding || editing != null) {
        val category = editing
        // Keyed on category so the fields reload for each category edited; add mode starts with an
        // empty name and hue 210.
        var name by remember(category) { mutableStateOf(category?.optString("name").orEmpty()) }
        var hue by remember(category) { mutableFloatStateOf(category?.optDouble("hue", 210.0)?.toFloat() ?: 210f) }
        AlertDialog(
            onDismissRequest = { adding = false; editing = null },
            confirmButton = {
                TextButton({
                    if (category == null) {
                        // A blank name is replaced by the fallback label before creating.
                        model.createFavoriteCategory(name.ifBlank { "Без категории" }, hue)
                    } else {
                        // One request per save: a rename carries the chosen hue as well, so a
                        // changed name and a changed hue are both applied in the same confirm.
                        when {
                            // The name is compared after trimming, but the untrimmed text is sent.
                            // If the name is unchanged, only a hue change of at least 0.1 is sent;
                            // if neither changed, no request is made.
                            name.trim() != category.optString("name") -> model.renameFavoriteCategory(category, name, hue)
                            kotlin.math.abs(hue - category.optDouble("hue", 210.0).toFloat()) >= 0.1f -> model.setFavoriteHue(category, hue)
                        }
                    }
                    adding = false; editing = null
                }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton({ adding = false; editing = null }) { Text("Отмена") }
            },
            title = { Text(if (category == null) "Новая категория" else "Категория") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Название") }, modifier = Modifier.fillMaxWidth())
                    Text("Цвет", fontWeight = FontWeight.Bold)
                    // Hue in degrees, 0 to 359. The preview below uses the same two tones a chip
                    // would get.
                    Slider(hue, { hue = it }, valueRange = 0f..359f)
                    Surface(color = categoryTone(hue, dark), border = BorderStroke(1.dp, categoryTone(hue, dark, true))) {
                        Text("Пример", Modifier.padding(12.dp), color = categoryTone(hue, dark, true))
                    }
                    // Shown only when editing. Clearing editing after the delete closes a dialog
                    // that was opened for editing.
                    category?.let { TextButton({ model.deleteFavoriteCategory(it); editing = null }) { Text("Удалить") } }
                }
            }
        )
    }
}

/**
 * Lists every stored category by name. Choosing one calls onSelect with its id, and the
 * no-category entry calls it with an empty string. Selecting does not close the dialog itself;
 * only Cancel or a tap outside calls onDismiss, and there is no confirm button.
 */
@Composable
fun FavoriteCategoryPicker(model: EliModel, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Категория") },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                TextButton({ onSelect("") }) { Text("Без категории") }
                state.favoriteCategories.forEach { category ->
                    TextButton({ onSelect(category.optString("id")) }) { Text(category.optString("name")) }
                }
            }
        }
    )
}
