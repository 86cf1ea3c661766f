/*
 * Shows one signed-in device with its name and status, and for any device but the current one a
 * confirmed action that ends that session through endSession, updating the shared state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * The action's suspend block is handed to perform rather than run here, since a composable cannot
 * call suspend functions itself.
 */
@Composable
internal fun SessionItem(device: JSONObject, perform: (suspend () -> Unit) -> Unit, model: EliModel, state: MutableState<JSONObject>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(device.optString("name", "Устройство"), style = MaterialTheme.typography.titleMedium)
        // A missing current flag reads as false, so that device shows a last-activity line, and a
        // missing last_active reaches formatDate as NaN.
        val status = if (device.optBoolean("current")) "Это устройство" else "Последняя активность: ${formatDate(device.optDouble("last_active"))}"
        Text(status, color = eliMuted)
        // The current device cannot end its own session from here
        if (!device.optBoolean("current")) ConfirmButton("Завершить сеанс", "Завершить сеанс на ${device.optString("name")}?") { perform { endSession(model, device, state) } }
    }
}
