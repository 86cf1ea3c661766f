/*
 * Shows update dialogs driven by the state flow of AppUpdates: release notes after an update take
 * priority, otherwise a dialog offers to download, install or postpone the available release. The
 * buttons call back into AppUpdates (acknowledgeNotes, download, install, cancelDownload), whose
 * state changes recompose the dialog. The only local state is the code of the postponed release.
 */
package ru.fenbenex.nativeclient

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * A null progress stays null, meaning no bar; otherwise the percent is clamped and scaled, so 42
 * gives 0.42 and 150 gives 1.0.
 */
internal fun updateProgressForFrame(progress: Int?): (() -> Float)? =
    progress?.let { { it.coerceIn(0, 100) / 100f } }

@Composable
internal fun UpdatesOverlay(updates: AppUpdates, visible: Boolean) {
    val state by updates.state.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    // Code of the release the user chose to postpone; its dialog stays hidden.
    var postponed by remember { mutableIntStateOf(0) }
    // The state collection and the remembered postponed code run before this return, so a
    // postponed release stays hidden after the overlay is hidden and shown again.
    if (!visible) return
    if (state.notes.isNotBlank()) {
        AlertDialog(
            onDismissRequest = updates::acknowledgeNotes,
            confirmButton = { TextButton(onClick = updates::acknowledgeNotes) { Text("Понятно") } },
            title = { Text("Обновлено") },
            text = {
                Text(
                    state.notes,
                    Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                )
            },
        )
    } else {
        // Nothing is shown when no release is available or its code matches the postponed one; a
        // different code makes the dialog appear again.
        val release = state.available?.takeIf { it.code != postponed } ?: return
        // Tapping outside postpones only while no download is running, so an active download keeps
        // the dialog open.
        AlertDialog(
            onDismissRequest = { if (state.progress == null) postponed = release.code },
            confirmButton = {
                TextButton(
                    onClick = { if (state.ready && activity != null) updates.install(activity) else updates.download() },
                    enabled = state.progress == null,
                ) { Text(if (state.ready) "Установить" else "Загрузить") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (state.progress != null) updates.cancelDownload()
                        else postponed = release.code
                    },
                ) { Text(if (state.progress != null) "Отменить загрузку" else "Позже") }
            },
            title = { Text("Обновление Eli ${release.version}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Bytes are divided by 1,048,576 and shown with one decimal, so 5,242,880
                    // bytes reads as 5.0.
                    Text("Доступна новая версия · %.1f МБ".format(release.bytes / 1_048_576.0))
                    // The bar and percent text appear only while progress is non-null, which also
                    // enables the cancel action and disables the confirm button.
                    state.progress?.let { value ->
                        val progress = updateProgressForFrame(value) ?: remember { { 0f } }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Загрузка: $value%")
                    }
                    if (state.ready) {
                        Text("Обновление готово. Нажмите «Установить» и подтвердите установку.")
                    }
                    // Any non-blank error from AppUpdates is shown in the theme's error colour
                    // under the other lines.
                    if (state.error.isNotBlank()) {
                        Text(state.error, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
        )
    }
}
