/*
 * Compose admin panels for making and recovering server backups and for viewing the server update
 * history. To make a backup, startAdminBackup posts a job, keeps it in pending while it runs (so
 * it can be cancelled), waits up to 30 minutes in adminBackupToolsPoll, and then either reports the
 * server path or stores the ready job in pending and opens a document picker whose callback writes
 * the file through restoreBackup. recoverAdminBackup lists existing jobs to find a ready download;
 * adminBackupToolsCancel cancels the pending job. All actions share MutableState
 * flags: busy stops overlapping requests, and the owner id checks discard results that arrive
 * after the signed-in user has changed.
 */
/*
 * Rolls back a server update: it sends the rollback confirmation from the loaded data, then polls
 * update status until the operation phase settles. It writes the success text, refreshed history
 * or an error message into shared Compose states, and always clears busy and closes the
 * expected-restart window.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

@Composable
fun AdminBackupTools(model: EliModel) {
    // This is empty when me is null or has no id. Every remembered state below is keyed on it.
    val ownerId = model.state.collectAsState().value.me?.optString("id").orEmpty()
    val scope = rememberCoroutineScope()
    // Because these are keyed on ownerId, switching account resets every field, which drops a
    // pending job that belongs to the previous user.
    val full = remember(ownerId) { mutableStateOf(true) }
    val server = remember(ownerId) { mutableStateOf(false) }
    val directory = remember(ownerId) { mutableStateOf("") }
    val busy = remember(ownerId) { mutableStateOf(false) }
    val message = remember(ownerId) { mutableStateOf("") }
    val error = remember(ownerId) { mutableStateOf("") }
    val pending = remember(ownerId) { mutableStateOf<JSONObject?>(null) }
    val pendingOwner = remember(ownerId) { mutableStateOf("") }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val job = pending.value
        // Exits when the picker was cancelled (null uri), when nothing is pending, or when the
        // pending job was recorded for someone other than the current user.
        if (uri == null || job == null || pendingOwner.value != model.state.value.me?.optString("id")) return@rememberLauncherForActivityResult
        scope.launch { restoreBackup(busy, error, model, job, ownerId, uri, message, pending) }
    }
    // Runs on first composition and on each account change. While it runs, busy is true, so the
    // create button stays disabled.
    LaunchedEffect(ownerId) { recoverAdminBackup(scope, busy, model, ownerId, pending, pendingOwner, message, error) }

    Surface(shape = RoundedCornerShape(20.dp), color = eliPanel) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Резервная копия Eli", style = MaterialTheme.typography.titleMedium)
        // Choices are ignored while busy. startAdminBackup reads full and server inside its
        // coroutine, so changing them mid-job would change the request.
        ChoiceRow("Состав", if (full.value) "full" else "core", listOf("full" to "Полная, с uploads", "core" to "Без uploads")) { if (!busy.value) full.value = it == "full" }
        Text(if (full.value) "Переписки, пользователи, настройки, файлы сервера и медиа." else "Переписки, пользователи, настройки и файлы сервера. Старые вложения и аватары потребуют прежнюю uploads.", style = MaterialTheme.typography.bodySmall, color = eliMuted)
        ChoiceRow("Сохранить", if (server.value) "server" else "device", listOf("device" to "На это устройство", "server" to "На сервер / другой диск")) { if (!busy.value) server.value = it == "server" }
        if (server.value) NativeField("Папка на сервере", directory.value) { directory.value = it }
        // Enabled only when idle and when no ready copy is waiting to be saved. For a server
        // destination, the folder must also be non-blank.
        Button(onClick = { startAdminBackup(scope, busy, error, model, ownerId, launcher, full, server, directory, message, pending, pendingOwner) }, enabled = !busy.value && pending.value == null && (!server.value || directory.value.isNotBlank())) { AdminBackupToolsButtonLabel(busy) }
        TextButton(onClick = { recoverAdminBackup(scope, busy, model, ownerId, pending, pendingOwner, message, error) }, enabled = !busy.value) { Text("Проверить готовые копии") }
        if (pending.value != null) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Reopens the picker using the filename the server gave, or the default name when that
            // key is absent.
            TextButton(onClick = { launcher.launch(pending.value!!.optString("filename", "Eli-backup.zip")) }, enabled = !busy.value) { Text("Выбрать папку") }
            // Cancels the pending job: a running one (enabled while it runs) or a ready copy not
            // wanted. busy is set before launching, not inside the coroutine, so a second tap finds
            // the buttons already disabled.
            TextButton(onClick = { val job = pending.value ?: return@TextButton; busy.value = true; scope.launch { adminBackupToolsCancel(model, job, pending, message, error, busy) } }, enabled = !busy.value || pending.value?.optString("status") == "running") { Text("Отменить копию") }
        }
        if (message.value.isNotBlank()) Text(message.value)
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}
}

/**
 * Launches the whole create-and-wait sequence in one coroutine. The error is cleared up front, but
 * the previous message is kept until a new one replaces it.
 */
internal fun startAdminBackup(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, model: EliModel, owner: String, launcher: ManagedActivityResultLauncher<String, Uri?>, full: MutableState<Boolean>, server: MutableState<Boolean>, directory: MutableState<String>, message: MutableState<String>, pending: MutableState<JSONObject?>, pendingOwner: MutableState<String>) {
    // The check and the set happen on the calling thread before the launch, so two quick taps
    // start only one job.
    if (busy.value) return
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            val body = json("destination" to if (server.value) "server" else "download", "include_uploads" to full.value)
            // For a server destination, the storage endpoint is queried first. The directory it
            // returns, not the typed one, goes into the job body, together with its device number
            // as expected_device.
            if (server.value) model.api.request("/api/admin/backups/storage", json("directory" to directory.value)).also { body.put("directory", it.getString("directory")).put("expected_device", it.getLong("device")) }
            val job = model.api.request("/api/admin/backups", body)
            val jobId = job.getString("job_id")
            message.value = "Создаём резервную копию…"
            // While it runs the job stands as pending, so its row offers the cancel button.
            pending.value = json("job_id" to jobId, "status" to "running"); pendingOwner.value = owner
            // 1_800_000 ms is 30 minutes. When the timeout fires, withTimeout throws
            // TimeoutCancellationException, a CancellationException subtype, so the first catch
            // below rethrows it and no error text is set; finally still clears busy. A job
            // cancelled meanwhile ends the wait the same way.
            val result = withTimeout(1_800_000) { adminBackupToolsPoll(model, jobId) }
            // If the account changed while waiting, the result is dropped without touching the UI
            // state.
            if (model.state.value.me?.optString("id") != owner) return@launch
            if (!server.value) {
                // job_id is added to the result so that the later save steps can identify the job.
                pending.value = result.put("job_id", jobId)
                pendingOwner.value = owner
                message.value = "Копия готова. Выберите файл для сохранения"
                // The save continues in the launcher callback above, which checks pendingOwner
                // against the current user.
                launcher.launch(result.optString("filename", "Eli-backup.zip"))
            } else {
                pending.value = null
                message.value = "Сохранено: ${result.optString("path")}"
            }
        } catch (exc: CancellationException) { throw exc } catch (exc: Exception) { pending.value = null; error.value = userFacingError(exc) } finally { busy.value = false }
    }
}

/**
 * Adopts the first job whose destination is download and whose status is ready. When no job
 * matches, pending becomes null, which clears any earlier copy and re-enables creation.
 */
internal fun recoverAdminBackup(scope: CoroutineScope, busy: MutableState<Boolean>, model: EliModel, owner: String, pending: MutableState<JSONObject?>, pendingOwner: MutableState<String>, message: MutableState<String>, error: MutableState<String>) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val response = model.api.request("/api/admin/backups")
            if (model.state.value.me?.optString("id") != owner) return@launch
            // Only one ready copy is offered, even if the response lists several.
            pending.value = objects(response, "jobs").firstOrNull { it.optString("destination") == "download" && it.optString("status") == "ready" }
            pendingOwner.value = owner
            message.value = if (pending.value != null) "Копия готова к сохранению" else "Готовых копий для скачивания нет"
        } catch (exc: CancellationException) { throw exc } catch (exc: Exception) { error.value = userFacingError(exc) } finally { busy.value = false }
    }
}

@Composable
fun AdminUpdateHistory(model: EliModel) {
    // data starts as an empty JSONObject, so the content composable must cope with missing keys
    // until the history loads.
    val scope = rememberCoroutineScope(); val data = remember { mutableStateOf(JSONObject()) }; val error = remember { mutableStateOf("") }; val busy = remember { mutableStateOf(false) }; val confirm = remember { mutableStateOf(false) }; val completed = remember { mutableStateOf("") }
    // The Unit key runs this once each time the panel enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refreshUpdateHistory(scope, busy, model, data, error) }
    Surface(shape = RoundedCornerShape(20.dp), color = eliPanel) {
        adminUpdateHistoryContent(data, scope, model, busy, error, confirm, completed)
    }
    // The content's rollback button raises confirm. Confirming closes the dialog and sets busy
    // before the coroutine starts, so a refresh cannot run alongside the rollback.
    if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, title = { Text("Вернуть ${data.value.optJSONObject("rollback")?.optString("restore").orEmpty()}?") }, text = { Text("Сервер вернётся к предыдущей версии и перезапустится, соединения временно прервутся. Переписки, пользователи, ключи и uploads останутся на месте.") }, dismissButton = { TextButton({ confirm.value = false }) { Text("Отмена") } }, confirmButton = { TextButton(onClick = { confirm.value = false; busy.value = true; scope.launch { rollbackServerUpdate(model, data, completed, error, busy) } }) { Text("Начать") } })
}

/**
 * Does nothing while busy. The error is cleared only after a successful load, so a failed refresh
 * keeps the old data and shows the new error.
 */
internal fun refreshUpdateHistory(scope: CoroutineScope, busy: MutableState<Boolean>, model: EliModel, data: MutableState<JSONObject>, error: MutableState<String>) {
    if (busy.value) return
    busy.value = true; scope.launch { try { data.value = model.api.request("$SERVER_UPDATE_API/history"); error.value = "" } catch (exc: CancellationException) { throw exc } catch (exc: Exception) { error.value = userFacingError(exc) } finally { busy.value = false } }
}

private suspend fun rollbackServerUpdate(
    model: EliModel,
    data: MutableState<JSONObject>,
    completed: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Opened before the request because the rollback restarts the service, so its dropped
    // connections are expected; the finally block always closes it.
    model.beginExpectedRestart()
    try {
        try {
            val api = model.api
            // If data lacks a rollback object or its confirmation string, this throws, and the
            // outer catch turns that into the error text.
            val body = json("confirmation" to data.value.getJSONObject("rollback").getString("confirmation"))
            api.request("$SERVER_UPDATE_API/rollback", body)
            // Poll the update status until the rollback finishes or fails; failed polls are retried.
            withTimeout(15 * 60_000L) {
                while (true) {
                    delay(2_000)
                    // Cancellation is rethrown so the coroutine still stops; any other poll
                    // failure, such as the service being down mid-restart, just waits for the next
                    // tick.
                    val operation = try {
                        model.api.request(SERVER_UPDATE_API)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        continue
                    }
                    // A missing operation or phase gives null, which matches no branch, so polling
                    // goes on.
                    when (operation.optJSONObject("operation")?.optString("phase")) {
                        "rolled_back" -> return@withTimeout
                        "failed", "rollback_failed" -> throw IOException("Откат не завершён. Проверьте состояние службы")
                    }
                }
            }
            completed.value = "Откат завершён. Предыдущая версия сервера восстановлена."
            // Cleared first so stale rollback data is not kept if fetching the history fails.
            data.value = JSONObject()
            try {
                data.value = model.api.request("$SERVER_UPDATE_API/history")
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        } catch (timeout: TimeoutCancellationException) {
            error.value = "Откат не завершён. Проверьте состояние службы"
        } catch (error: CancellationException) {
            throw error
        } catch (failure: Exception) {
            error.value = userFacingError(failure)
        }
    } finally {
        busy.value = false
        model.endExpectedRestart()
    }
}
