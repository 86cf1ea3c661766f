/*
 * Lays out the stickers dialog body: an add button, an optional error line, a progress bar while
 * busy, and a two-column grid of sticker cells. All state lives in the MutableState holders passed
 * in by the caller. This code reads items, busy and error through small accessors and writes only
 * editorState, which the add button sets to true. Each grid cell is handed the model, scope,
 * onDismiss and the busy, items and error holders.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun NativeStickersDialogContent(
    padding: PaddingValues,
    model: EliModel,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<JSONObject>>,
    editorState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Adding is possible only while idle and with fewer than 24 stickers
        val canShowAdd = !stickersDialogBusy(busyState) && stickersDialogItems(itemsState).size < 24
        // The button only sets editorState to true; nothing in this function sets it back to
        // false.
        Button(
            onClick = { setStickersDialogEditor(editorState, true) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            enabled = canShowAdd,
        ) {
            StickersDialogButtonContent(itemsState = itemsState)
        }
        val dialogError = stickersDialogError(errorState)
        // isNotBlank hides a whitespace-only message as well as an empty one.
        if (dialogError.isNotBlank()) {
            Text(
                text = dialogError,
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (stickersDialogBusy(busyState)) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The lambda reads itemsState and busyState when the grid runs it, not when it is
        // remembered, so new values reach the grid without a new lambda. Only a change of model,
        // onDismiss or scope builds a fresh one.
        val stickersContent: LazyGridScope.() -> Unit = remember(model, onDismiss, scope) {
            {
                val stickers = stickersDialogItems(itemsState)
                // Keying by the sticker's id keeps each cell's composition with its sticker when
                // items are added, removed or reordered.
                items(stickers, key = { it.optString("id") }) { sticker ->
                    StickerGridCell(
                        sticker = sticker,
                        model = model,
                        onDismiss = onDismiss,
                        scope = scope,
                        busyState = busyState,
                        itemsState = itemsState,
                        errorState = errorState,
                    )
                }
                // The placeholder needs both an empty list and no load in progress, so during a
                // load the progress bar is shown without the empty message.
                if (stickersDialogItems(itemsState).isEmpty() && !stickersDialogBusy(busyState)) {
                    // A span of 2 equals the Fixed(2) column count, so the placeholder fills a
                    // whole row; the two numbers must change together.
                    item(span = { GridItemSpan(2) }) {
                        StickersEmptyPlaceholder()
                    }
                }
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = stickersContent,
        )
    }
}

// The dialog's state holders, read and set through one place (StickersDialog owns them).
private fun stickersDialogBusy(state: MutableState<Boolean>): Boolean = state.value
private fun stickersDialogItems(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun stickersDialogError(state: MutableState<String>): String = state.value
private fun setStickersDialogEditor(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Shown in place of the grid while the user has no stickers. */
@Composable
private fun StickersEmptyPlaceholder() {
    Text("Стикеров пока нет", color = eliMuted)
}
