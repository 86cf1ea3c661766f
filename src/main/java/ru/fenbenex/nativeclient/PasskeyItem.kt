/*
 * Shows one passkey's name and creation date with a confirmed delete action, whose suspending work
 * runs through perform and refreshes state via removePasskey.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
internal fun PasskeyItem(item: JSONObject, perform: (suspend () -> Unit) -> Unit, model: EliModel, state: MutableState<JSONObject>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Falls back to the label Passkey when the name key is absent.
        Text(item.optString("name", "Passkey"))
        // A missing created_at reaches formatDate as NaN.
        Text("Создан: ${formatDate(item.optDouble("created_at"))}", color = eliMuted)
        ConfirmButton("Удалить ключ", "Удалить этот Passkey из аккаунта?") { perform { removePasskey(model, item, state) } }
    }
}
