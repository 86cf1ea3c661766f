/*
 * Draws the admin card for update history and rollback from the JSON held in state. It lists
 * recent releases and shows the restorable release when a rollback object exists. A refresh button
 * hands the shared state, busy and error holders to refreshUpdateHistory. A rollback button
 * only raises a flag. Status text and a progress bar come from the done, busy and error holders.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun adminUpdateHistoryContent(
    state: MutableState<JSONObject>,
    scope: CoroutineScope,
    model: EliModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    rollback: MutableState<Boolean>,
    done: MutableState<String>,
) {
    val data = state.value
    // A missing or non-object "rollback" gives null, which hides the restore line and disables the
    // rollback button.
    val rollbackJob = data.optJSONObject("rollback")
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("История и откат", style = MaterialTheme.typography.titleMedium)
        // At most the first ten entries are listed, in the order they appear.
        objects(data, "items").take(10).forEach { job ->
            val id = job.optString("release_id")
            val phase = job.optString("phase")
            // Known phases get a label; any other phase, including an empty one, is shown as its
            // raw string.
            val state =
                when (phase) {
                    "committed" -> "Установлено"
                    "rolled_back" -> "Возвращено"
                    else -> job.optString("phase")
                }
            Text("$id · $state", style = MaterialTheme.typography.bodySmall)
        }
        rollbackJob?.let { Text("Можно вернуть: ${it.optString("restore")}") }
        // optBoolean returns false when the key is absent. So a rollback job without
        // "rollback_supported": true shows this hint instead of an enabled button.
        if (!data.optBoolean("rollback_supported") && rollbackJob != null) {
            Text("Для кнопки отката установите обновлённый комплект службы Eli", style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = { refreshUpdateHistory(scope, busy, model, state, error) },
                enabled = !busy.value,
            ) { RefreshLabel() }
            // The button needs three things: not busy, a rollback job present, and rollback
            // supported. Pressing it only sets the rollback flag and performs nothing itself.
            TextButton(
                onClick = { rollback.value = true },
                enabled = !busy.value && rollbackJob != null && data.optBoolean("rollback_supported"),
            ) { AdminUpdateHistoryLabels.rollbackLabel(this) }
        }
        // The done text stays until someone clears the holder; blank means nothing to show.
        if (done.value.isNotBlank()) Text(done.value)
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Errors appear below the progress bar, in the theme's error colour.
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}
