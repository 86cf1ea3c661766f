/*
 * Draws the administrator's web-server update panel and wires its buttons to state owned by the
 * caller, which passes it in as Compose state holders. The flow runs from a status summary through
 * picking a ZIP file, uploading it and showing the server-checked preview, to a confirm flag. The
 * upload itself runs in a coroutine started on the caller's scope, and the Job is kept in
 * uploadJob so it can be cancelled. The ready, working and checking flags gate every action
 * button, so nothing can be picked, uploaded or confirmed while the service is not ready, busy or
 * being checked.
 */
package ru.fenbenex.nativeclient

import android.content.ContentResolver
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Renders the server update panel: status, selection, upload, preview, apply. */
@Composable
internal fun AdminServerUpdatesBody(
    status: ServerUpdateStatus?, ready: Boolean, working: Boolean,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    preview: MutableState<ServerUpdatePreview?>, document: MutableState<ServerZipDocument?>,
    error: MutableState<String>, message: MutableState<String>,
    scope: CoroutineScope, model: EliModel, owner: String, resolver: ContentResolver,
    api: ServerUpdatesApi, onExpired: State<() -> Unit>,
    checking: MutableState<Boolean>, uploading: MutableState<Boolean>,
    progress: MutableLongState, uploadJob: MutableState<Job?>,
    confirm: MutableState<Boolean>, applying: MutableState<Boolean>,
    awaiting: MutableState<Boolean>, refresh: MutableIntState,
) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Обновление веб-сервера", style = MaterialTheme.typography.titleLarge)
            // Shows the current release only when the status carries a non-blank one; otherwise
            // the text depends on whether a status check is still running.
            Text(
                status?.currentRelease?.takeIf { it.isNotBlank() }
                    ?.let { "Сервер: $it" }
                    ?: if (checking.value) "Проверяем службу обновления…" else "Состояние службы не получено",
                color = eliMuted,
            )
            // A when runs only its first matching branch, so a blocked or rollback_failed status
            // hides the not-ready and unknown-state notices. With a null status no notice is shown
            // at all.
            when {
                status?.blocked == true || status?.phase == "rollback_failed" -> Text(
                    "Обновления заблокированы. Требуется проверка службы и отката владельцем сервера.",
                    color = MaterialTheme.colorScheme.error,
                )
                status != null && !status.ready -> Text(
                    "Нужна однократная установка службы updater на сервере.",
                    color = eliMuted,
                )
                // Any non-blank phase that is neither busy nor terminal is treated as
                // unrecognised, for example a phase string the client has no handling for.
                status != null && !status.busy && !status.terminal && status.phase.isNotBlank() -> Text(
                    "Служба сообщила незнакомое состояние. Обновление недоступно; проверьте состояние ещё раз.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The generic octet-stream type is listed along with the ZIP types, so the picker also
            // offers ZIP files that the provider reports without a ZIP type.
            OutlinedButton(
                onClick = { picker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready && !working && !checking.value,
            ) { pickButtonContent() }
            // A negative size marks a length not yet known, so a placeholder text is shown instead
            // of a formatted size.
            document.value?.let { selected ->
                val size = if (selected.size >= 0) fileSizeLabel(selected.size)
                    else "размер уточняется при загрузке"
                Text("${selected.name} · $size", color = eliMuted)
            }
            if (uploading.value) {
                // Without a selected document total becomes -1, which falls through to the
                // indeterminate bar below.
                val total = document.value?.size ?: -1L
                if (total > 0L) {
                    // Worked example: 500000 bytes sent of 2000000 gives 0.25. The clamp keeps the
                    // bar within 0..1 if more bytes are counted than the reported size.
                    LinearProgressIndicator(
                        progress = { (progress.longValue.toFloat() / total).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Once every byte has been sent, the text switches from a byte count to the
                // server-side check message, because the preview has not arrived yet.
                Text(
                    if (total > 0L && progress.longValue >= total) {
                        "Проверяем подпись и файлы…"
                    } else {
                        "Загружено: ${fileSizeLabel(progress.longValue)}"
                    },
                    color = eliBlue,
                )
                // Drops any preview and cancels the running job. This handler does not reset
                // uploading or progress itself.
                TextButton(onClick = { preview.value = null; uploadJob.value?.cancel() }) { cancelButtonContent() }
            }
            Button(onClick = {
                // Clear the previous prepared update before starting a new upload.
                document.value?.let { selected ->
                    preview.value = null; error.value = ""; message.value = ""
                    // The counter is zeroed before the new job starts, so the bar does not start
                    // from the previous upload's byte count.
                    progress.longValue = 0L; uploading.value = true
                    // Holding the Job lets the cancel button above reach this exact upload. A new
                    // tap replaces the reference held here.
                    uploadJob.value = scope.launch {
                        runServerUpdateUpload(
                            selected,
                            api,
                            model,
                            owner,
                            resolver,
                            progress,
                            preview,
                            message,
                            onExpired,
                            error,
                            uploading,
                        )
                    }
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = ready && !working && !checking.value && document.value != null) { uploadButtonContent() }
            // The preview appears only after the upload path has filled it, and it is cleared
            // again by a new upload or a cancel.
            preview.value?.let { prepared ->
                Text(prepared.release, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Файлов: ${prepared.files} · ${fileSizeLabel(prepared.size)}. Подпись и файлы проверены сервером.",
                    color = eliMuted,
                )
                if (prepared.notes.isNotBlank()) Text(prepared.notes)
                Text("SHA-256: ${prepared.sha256}", color = eliMuted, style = MaterialTheme.typography.bodySmall)
                // Only raises the confirm flag. The update is not applied from this function.
                Button(onClick = { confirm.value = true }, modifier = Modifier.fillMaxWidth(), enabled = ready && !working && !checking.value) {
                    confirmButtonContent()
                }
            }
            // The bar keeps showing while the apply request runs and while its result is awaited.
            if (applying.value || awaiting.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text("Закрытие окна не отменяет установку на сервере.", color = eliMuted, style = MaterialTheme.typography.bodySmall)
            }
            if (message.value.isNotBlank()) Text(message.value, color = eliBlue)
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // Clears the error and bumps the refresh counter, which is a signal for whatever
            // observes it. The button is disabled during upload, apply and status checks, but not
            // while awaiting.
            TextButton(
                onClick = { error.value = ""; refresh.intValue++ },
                enabled = !uploading.value && !applying.value && !checking.value,
            ) { retryButtonContent() }
        }
}
