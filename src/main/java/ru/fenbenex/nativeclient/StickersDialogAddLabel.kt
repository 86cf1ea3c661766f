/*
 * Row content for the create-sticker button: an add icon and a caption with the current sticker
 * count.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class StickersDialogAddLabel(
    private val items: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The content description is null because the caption beside the icon already names the
        // action.
        Icon(Icons.Rounded.Add, null)
        // The count is read from items, so it recomposes when the list changes; for example, 5
        // items read "5/24".
        Text("Создать стикер (${items.value.size}/24)")
    }
}

/** The create button's content in NativeStickersDialogContent. */
@Composable
internal fun RowScope.StickersDialogButtonContent(itemsState: MutableState<List<JSONObject>>) = with(StickersDialogAddLabel(itemsState)) { invoke() }
