/*
 * Shows a dialog for picking the call audio output through a CallAudioRoutes router. The
 * composable collects the router's state flow and asks the router to refresh once when the dialog
 * enters composition. It then renders an automatic option followed by one radio row per listed
 * choice. Every tap goes back through router.select, so the checked row changes only when the
 * router publishes new state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun CallAudioPicker(
    router: CallAudioRoutes,
    onDismiss: () -> Unit,
) {
    // Collection is lifecycle-aware, so updates pause while the owner is below STARTED and resume
    // afterwards.
    val state by router.state.collectAsStateWithLifecycle()
    // Because the key is Unit, the refresh runs once each time the dialog enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { router.refresh() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Audio output") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Android выбирает совместимый микрофон для этого выхода.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Both the row and its radio button call select with the literal "auto", so
                // tapping anywhere on the row picks automatic mode.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { router.select("auto") }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RadioButton(
                        selected = state.automatic,
                        onClick = { router.select("auto") },
                    )
                    Text("Автоматически · гарнитура в приоритете", modifier = Modifier.padding(top = 12.dp))
                }
                state.choices.forEach { choice ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { router.select(choice.id) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A device row shows as checked only outside automatic mode, even when
                        // selected matches its id.
                        RadioButton(
                            selected = !state.automatic && state.selected == choice.id,
                            onClick = { router.select(choice.id) },
                        )
                        Text(choice.name, modifier = Modifier.padding(top = 12.dp))
                    }
                }
                // This is read directly from the router on each recomposition rather than from
                // state, so the hint follows the router's current permission answer.
                if (!router.hasBluetoothPermission()) {
                    Text(
                        "Для Bluetooth разрешите доступ к устройствам поблизости в настройках Android.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Problem text that is blank or whitespace-only is hidden.
                if (state.problem.isNotBlank()) {
                    Text(
                        state.problem,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // If selected matches no listed choice, for example while routing changes or when
                // the list is empty, fallback text replaces the name.
                val active = state.choices.firstOrNull { it.id == state.selected }?.name
                    ?: "Android переключает звук…"
                Text("Текущий выход: $active", style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
