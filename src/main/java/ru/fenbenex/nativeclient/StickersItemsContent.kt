package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Renders one sticker cell; items is the snapshot the grid indexes, separate from itemsState.
 */
internal class StickersItemsContent(
  private val items: List<JSONObject>,
  private val model: EliModel,
  private val onDismiss: () -> Unit,
  private val scope: CoroutineScope,
  private val busyState: MutableState<Boolean>,
  private val itemsState: MutableState<List<JSONObject>>,
  private val errorState: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val item = items[index]
    Surface(
      shape = RoundedCornerShape(18.dp),
      color = EliPanel,
    ) {
      Column(
        modifier = Modifier.padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The sticker preview is only clickable while no deletion is running; a tap sends it and
        // closes the dialog.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(142.dp)
            .clickable(enabled = !busyState.value, onClick = StickersDialogSendAction(model, item, onDismiss)),
          contentAlignment = Alignment.Center,
        ) {
          StickerView(item, model, Modifier.size(120.dp))
        }
        ConfirmButton(
          "Удалить",
          "Удалить стикер из вашей библиотеки?",
          {
            // Runs deletion through the shared busy and error states, so the preview stays
            // unclickable until it finishes. deleteSticker reloads the list only after the DELETE
            // succeeds; if it fails, the list is left unchanged and the error is shown.
            this@StickersItemsContent.scope.launch {
              deleteSticker(model, item, busyState, itemsState, errorState)
            }
          },
        )
      }
    }
  }
}

/** One cell of the stickers grid (NativeStickersDialogContent). */
@Composable
internal fun LazyGridItemScope.StickerGridCell(sticker: JSONObject, model: EliModel, onDismiss: () -> Unit, scope: CoroutineScope, busyState: MutableState<Boolean>, itemsState: MutableState<List<JSONObject>>, errorState: MutableState<String>) =
  StickersItemsContent(listOf(sticker), model, onDismiss, scope, busyState, itemsState, errorState)(this, 0)
