/*
 * Renders one device session as a column with its name and activity line. Sessions other than the
 * current one also get a confirmed revoke action, which is handed to the caller's perform
 * callback.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun DeviceItem(device: JSONObject, perform: (suspend () -> Unit) -> Unit, model: EliModel, data: MutableState<JSONObject?>) {
    Column(Modifier.padding(16.dp)) {
        Text(device.optString("name", "Устройство"), style = MaterialTheme.typography.titleMedium)
        // When the current key is missing, optBoolean returns false, so such an entry shows a
        // last-active date instead.
        Text(if (device.optBoolean("current")) "Это устройство" else "Последняя активность: ${formatDate(device.optDouble("last_active"))}", color = EliMuted)
        // The revoke is wrapped in a suspend lambda so the caller's perform decides how it runs.
        if (!device.optBoolean("current")) ConfirmButton("Завершить сеанс", "Завершить сеанс на ${device.optString("name")}?") { perform { revokeDevice(model, device, data) } }
    }
}
