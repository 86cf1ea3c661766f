/*
 * Draws the content of a sticker-creation button: an add icon and a label showing the current
 * sticker count out of 24.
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

private class CreateStickerButtonContent(
    private val items: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Rounded.Add, null)
        // Reading items.value during composition makes the count redraw whenever the list state is
        // replaced.
        Text("Создать стикер (${items.value.size}/24)")
    }
}
