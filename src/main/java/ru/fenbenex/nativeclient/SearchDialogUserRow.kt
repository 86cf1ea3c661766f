/*
 * Builds the lazy-list item renderer for request rows: each entry is cast to JSONObject, and its
 * nested user object is used when there is one. The row shows the name. When direction is
 * "incoming" it adds accept and decline buttons, and for any other direction it adds a single send
 * button.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private fun searchDialogUserRow(items: List<Any?>, direction: String, model: EliModel): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val item = items[index] as JSONObject
        // An entry can wrap the user under "user" or be the user object itself; optJSONObject
        // returns null when that key is missing, so the code falls back to the item.
        val user = item.optJSONObject("user") ?: item
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(displayName(user), modifier = Modifier.weight(1f))
            // This is an exact, case-sensitive match, so any other direction string gets the send
            // button.
            if (direction == "incoming") {
                TextButton(onClick = { acceptRequest(model, user) }) {
                }
                TextButton(onClick = { declineRequest(model, user) }) {
                }
            } else {
                TextButton(onClick = { sendRequest(model, user) }) {
                }
            }
        }
    }
}
