/*
 * Lets a signed-in admin pick a local ZIP, have the server verify it and report its SHA-256,
 * confirm an install, and then poll the server until the restart job reaches a final state. All
 * screen state lives in Compose state objects, and most of it is keyed on the current user id, so
 * it resets when that user changes. Every coroutine checks isStillOwner before writing results, so
 * a late reply for an earlier user is dropped. The status loop is a LaunchedEffect that restarts
 * whenever refreshToken is bumped. While awaitingRestart is set it keeps polling, and
 * model.beginExpectedRestart/endExpectedRestart are called around the install. The expected order
 * is pick, verify, check status, confirm install.
 */
package ru.fenbenex.nativeclient

import android.content.ContentResolver
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
internal fun AdminServerUpdates(model: EliModel, onAdminSessionExpired: () -> Unit) {
    // collectAsState makes this composable recompose when the signed-in user changes, and the id
    // read here becomes the key that resets the per-user state below.
    val ownerScopeId = model.state.collectAsState().value.me?.optString("id").orEmpty()
    val api = remember(model.api) { ServerUpdatesApi(model.api.client, model.api.url("/")) }
    val resolver = model.app.contentResolver
    val scope = rememberCoroutineScope()
    // State keyed on ownerScopeId is thrown away when the user changes. The plain remember flags
    // further down (uploading, applying, awaitingRestart and so on) are not keyed and survive that
    // change.
    val zipDocument = remember(ownerScopeId) { mutableStateOf<ServerZipDocument?>(null) }
    val preview = remember(ownerScopeId) { mutableStateOf<ServerUpdatePreview?>(null) }
    val status = remember(ownerScopeId) { mutableStateOf<ServerUpdateStatus?>(null) }
    val error = remember(ownerScopeId) { mutableStateOf("") }
    val message = remember(ownerScopeId) { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val preparingArchive = remember { mutableStateOf(false) }
    val checkStartedAtNanos = remember { mutableLongStateOf(0L) }
    // Holds the coroutine launched by the "check local ZIP" button. It is cancelled before a new
    // check starts and on dispose.
    val pollingJob = remember { mutableStateOf<Job?>(null) }
    val applying = remember { mutableStateOf(false) }
    val awaitingRestart = remember { mutableStateOf(false) }
    // The job id the status loop waits for. It is filled from the apply callback or from the first
    // busy status whose job differs from the baseline.
    val expectedRestartJobId = remember { mutableStateOf("") }
    // The job id seen just before the install started. A status still reporting that old job is
    // not taken as proof that the new install ran.
    val expectedRestartBaselineJobId = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    val confirmApply = remember { mutableStateOf(false) }
    // Each increment restarts the status LaunchedEffect, cancelling any run in progress.
    val refreshToken = remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets long-running coroutines call the newest callback instead of the
    // one captured when they started.
    val authExpired = rememberUpdatedState(onAdminSessionExpired)

    // When the user changes or the panel leaves composition, the ZIP check is stopped and any
    // persisted read grant on the chosen document is given back.
    DisposableEffect(ownerScopeId) {
        onDispose {
            pollingJob.value?.cancel()
            releaseDocument(resolver, zipDocument.value)
            zipDocument.value = null
        }
    }

    LaunchedEffect(ownerScopeId, refreshToken.intValue) {
        // Polling window is measured from the start of this effect run.
        val startedAtNanos = System.nanoTime()
        // When nothing awaits a restart, the loop makes one status request and stops. Otherwise it
        // polls every POLL_INTERVAL_MILLIS until confirmation or timeout.
        while (true) {
            // While awaiting a restart, the model is told again on every pass, including passes
            // that follow a failed request.
            if (awaitingRestart.value) model.beginExpectedRestart()
            checking.value = true
            try {
                val current = api.status()
                // If the user changed while the request was in flight, the result is dropped and
                // the loop ends.
                if (!isStillOwner(model, ownerScopeId)) return@LaunchedEffect
                status.value = current
                error.value = ""
                if (current.busy) {
                    awaitingRestart.value = true
                    model.beginExpectedRestart()
                    // The running job is recorded only once, and only if it differs from the
                    // baseline. For example, with baseline "j1", a busy status with job "j2" sets
                    // the expected id to "j2", while a busy status still on "j1" leaves it blank.
                    if (expectedRestartJobId.value.isBlank() && current.jobId.isNotBlank() && (expectedRestartBaselineJobId.value.isBlank() || current.jobId != expectedRestartBaselineJobId.value)) expectedRestartJobId.value = current.jobId
                    message.value = current.message.ifBlank { "Установка выполняется…" }
                } else if (awaitingRestart.value) {
                    val confirmedByJob = serverUpdateMatchesJob(
                        expectedRestartJobId.value,
                        expectedRestartBaselineJobId.value,
                        current.jobId,
                    )
                    // The wait ends only when the job check passes and the server reports a
                    // terminal state. Any other status keeps the loop polling.
                    if (confirmedByJob && current.terminal) {
                        awaitingRestart.value = false
                        model.endExpectedRestart()
                        val requestedRelease = preview.value?.release.orEmpty()
                        preview.value = null
                        val operationRelease = current.operationRelease.ifBlank { current.currentRelease }
                        // A "success" whose release differs from the release in the verified
                        // preview is reported as a different operation. For example, preview "2.1"
                        // with operationRelease "2.0" gives the warning. operationRelease falls
                        // back to currentRelease when it is blank.
                        message.value = if (current.phase == "success" && requestedRelease.isNotBlank() && operationRelease != requestedRelease) "Завершена другая операция обновления. Установка выбранного пакета не подтверждена; проверьте версию сервера."
                        else current.message.ifBlank { when (current.phase) {
                            "success" -> "Сервер обновлён и проверен."
                            "rolled_back" -> "Предыдущие файлы сервера восстановлены."
                            else -> "Установка не завершена. Проверьте журнал службы."
                        } }
                        // && binds tighter than ||, so the error is shown for any phase other than
                        // success or rolled_back, and also for a success whose release does not
                        // match.
                        if (current.phase != "success" && current.phase != "rolled_back" || current.phase == "success" && requestedRelease.isNotBlank() && operationRelease != requestedRelease) error.value = message.value
                    } else {
                        // awaitingRestart stays true here, so the loop keeps polling and no new
                        // install is started.
                        message.value = "Проверяем результат установки. Повторно установку не запускаем…"
                    }
                } else if (current.terminal) {
                    message.value = "Последняя операция: ${current.message.ifBlank { current.phase }}"
                    if (current.phase != "success" && current.phase != "rolled_back") {
                        error.value = message.value
                    }
                } else if (!current.ready) {
                    message.value = current.message.ifBlank { "Нужна однократная установка системной службы обновлений." }
                }
            } catch (problem: CancellationException) {
                throw problem
            } catch (problem: Exception) {
                if (!isStillOwner(model, ownerScopeId)) return@LaunchedEffect
                // On 401/403 the session-expired callback has already fired inside
                // isAuthenticationFailure, so polling stops.
                if (problem.isAuthenticationFailure(authExpired)) return@LaunchedEffect
                status.value = null
                // During an expected restart, request failures are normal. The status is cleared
                // and the loop keeps going instead of showing an error.
                if (awaitingRestart.value) message.value = "Сервер может перезапускаться. Восстанавливаем подключение и проверяем результат…"
                else error.value = problem.displayError()
            } finally {
                checking.value = false
            }
            if (!awaitingRestart.value) break
            // Elapsed time is counted in whole seconds from the start of this effect run. 900 s is
            // 15 minutes, or roughly 450 polls at 2 s each, plus request time.
            val elapsed = (System.nanoTime() - startedAtNanos) / 1_000_000_000L
            if (elapsed >= CHECK_TIMEOUT_SECONDS) {
                message.value = "Проверка занимает больше времени. Нажмите «Проверить состояние»; повторно установка не запускается."
                break
            }
            delay(POLL_INTERVAL_MILLIS)
            // isActive is checked once more after the delay so a cancelled run does not start
            // another request.
            if (!isActive) break
        }
    }

    // Picks made during a check, install or pending restart are ignored. A new pick releases the
    // previous document's grant and clears the old preview.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || preparingArchive.value || awaitingRestart.value || applying.value) return@rememberLauncherForActivityResult
        releaseDocument(resolver, zipDocument.value)
        zipDocument.value = null
        preview.value = null
        error.value = ""
        message.value = ""
        uploading.value = true
        scope.launch {
            try {
                // Name and size come from the provider; the read grant is kept where it allows.
                val selection = readServerZipDocument(resolver, uri, runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }.isSuccess)
                // If the user changed while the document was being read, a grant persisted for it
                // is released so it does not outlive the selection.
                if (!isStillOwner(model, ownerScopeId)) {
                    if (selection.persisted) runCatching { resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    return@launch
                }
                zipDocument.value = selection
            } catch (problem: CancellationException) {
                throw problem
            } catch (problem: Exception) {
                if (!isStillOwner(model, ownerScopeId)) return@launch
                error.value = problem.displayError()
            } finally {
                if (isStillOwner(model, ownerScopeId)) uploading.value = false
            }
        }
    }

    val currentStatus = status.value
    // Installing needs a known status that allows upload. A failed status request sets status to
    // null and disables the button.
    val canUpload = currentStatus != null && currentStatus.canUpload
    // Combines every operation flag. It drives the warning text and keeps the verify and install
    // buttons from running twice.
    val busy = preparingArchive.value || applying.value || awaitingRestart.value || uploading.value

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = eliPanel,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Обновление сервера online-cicada", color = eliText, fontSize = 16.sp)
            Text("Текущий сервер читается только через серверную службу. Установка использует только локальный ZIP, подтверждённый сервером; после перезапуска результат требуется перепроверить вручную.", color = eliMuted, fontSize = 13.sp)
            if (busy) Text("Операция проверки или установки уже выполняется. Дождитесь результата; действия не запускаются повторно.", color = eliWarning, fontSize = 12.sp)
            OutlinedButton(
                enabled = !preparingArchive.value && !awaitingRestart.value && !applying.value,
                onClick = { launcher.launch(arrayOf("application/zip", "application/x-zip-compressed", "*/*")) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text(if (busy) "Операция выполняется" else "Выбрать локальное ZIP-обновление") }
            zipDocument.value?.let { selected -> Text("Выбран архив: ${selected.name} · ${selected.size.formatBytes()}. Для публикации необходимо проверить его SHA-256.", color = eliMuted, fontSize = 12.sp) }
            if (error.value.isNotBlank()) ErrorText(error.value)
            if (message.value.isNotBlank()) Text(message.value, color = eliAccent, fontSize = 13.sp)
            // Instead of making a request directly, the button bumps refreshToken, which restarts
            // the status effect.
            Button(
                enabled = !checking.value && !applying.value,
                onClick = {
                    checkStartedAtNanos.longValue = System.nanoTime()
                    refreshToken.intValue += 1
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text(if (checking.value) "Проверяем состояние…" else "Проверить состояние") }
            // Verification needs a selected document and no running operation. Any earlier check
            // job is cancelled before the new one is stored in pollingJob.
            OutlinedButton(
                enabled = zipDocument.value != null && !busy,
                onClick = {
                    val selected = zipDocument.value ?: return@OutlinedButton
                    pollingJob.value?.cancel()
                    preparingArchive.value = true
                    error.value = ""
                    message.value = "Читаем локальный ZIP и считаем SHA-256 контрольную сумму…"
                    pollingJob.value = scope.launch {
                        try {
                            // The progress callback rewrites the message. It shows a byte count
                            // only when the total size is known (total > 0).
                            val verified = api.uploadZip(resolver, selected) { uploaded, total ->
                                message.value = if (total > 0) "Проверка SHA-256 контрольной суммы: $uploaded / $total байт" else "Подготовка SHA-256 контрольной суммы…"
                            }
                            if (!isStillOwner(model, ownerScopeId)) return@launch
                            // If another ZIP was picked while this one was being verified, the
                            // result is dropped and the exception surfaces as an error.
                            if (zipDocument.value?.uri != selected.uri) throw IllegalStateException("после проверки контрольной суммы выбрано другое обновление")
                            preview.value = verified
                            message.value = "Проверьте версию, размер и контрольную сумму. Нажмите «Проверить состояние», затем «Установить»."
                        } catch (problem: CancellationException) {
                            throw problem
                        } catch (problem: Exception) {
                            if (!isStillOwner(model, ownerScopeId)) return@launch
                            if (problem.isAuthenticationFailure(authExpired)) return@launch
                            error.value = problem.displayError()
                        } finally {
                            // The preparing flag is cleared on every outcome, cancellation
                            // included, so the buttons become usable again.
                            preparingArchive.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text(if (preparingArchive.value) "Подготовка ZIP…" else "Проверить локальный ZIP") }
            val checked = preview.value
            if (checked != null) {
                Text("Версия после распаковки: ${checked.release}", color = eliText, fontSize = 13.sp)
                // Only the first 16 characters of the checksum are shown, followed by an ellipsis.
                Text("Контрольная сумма проверена: ${checked.sha256.take(16)}… · ${checked.size.formatBytes()}", color = eliMuted, fontSize = 12.sp)
                Text("После проверки сервера и перезапуска автоматически вернётся прежняя версия. Профиль Android, ключи и данные отдельно не сохраняются.", color = eliWarning, fontSize = 12.sp)
                Button(
                    enabled = canUpload && !checking.value && !busy,
                    onClick = { confirmApply.value = true },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(16.dp),
                ) { Text("Установить ${checked.release}") }
            }
        }
    }

    if (confirmApply.value) {
        // If the preview was cleared while the dialog was pending, the dialog closes and the rest
        // of this composition is skipped.
        val selected = preview.value ?: run {
            confirmApply.value = false
            return
        }
        AlertDialog(
            onDismissRequest = { confirmApply.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmApply.value = false
                    if (applying.value || awaitingRestart.value || !canUpload) return@TextButton
                    if (preview.value?.upload != selected.upload) return@TextButton
                    applying.value = true
                    awaitingRestart.value = true
                    expectedRestartBaselineJobId.value = status.value?.jobId.orEmpty()
                    expectedRestartJobId.value = ""
                    error.value = ""
                    message.value = "Запускаем установку…"
                    model.beginExpectedRestart()
                    scope.launch {
                        try {
                            // When the server accepts, it returns a job id. The expected id is
                            // stored and the loop is restarted; because awaitingRestart is true,
                            // that loop keeps polling.
                            api.apply(selected).let { jobId ->
                                if (!isStillOwner(model, ownerScopeId)) return@let
                                expectedRestartJobId.value = jobId.orEmpty()
                                message.value = if (jobId.isNullOrBlank()) "Сервер принял установку. Проверяем результат…" else "Установка принята: $jobId. Проверяем результат после перезапуска…"
                                refreshToken.intValue += 1
                            }
                            if (!isStillOwner(model, ownerScopeId)) return@launch
                            applying.value = false
                        } catch (problem: CancellationException) {
                            throw problem
                        } catch (problem: ApiException) {
                            // Auth failures fire the expired-session callback only for the same
                            // user. The handling of the start itself continues below either way.
                            if (isStillOwner(model, ownerScopeId) && problem.status in listOf(401, 403)) authExpired.value()
                            // When canConfirmBackendStart() holds, the wait stays in place and
                            // status is checked again. Otherwise the wait is cleared and the
                            // failure is reported with no retry.
                            if (problem.canConfirmBackendStart()) {
                                applying.value = false
                                message.value = "Связь прервалась в момент принятия команды. Повторный запуск заблокирован; проверяем фактическое состояние…"
                                refreshToken.intValue += 1
                            } else {
                                awaitingRestart.value = false
                                expectedRestartJobId.value = ""
                                model.endExpectedRestart()
                                applying.value = false
                                error.value = problem.message ?: ""
                                message.value = "Проверьте состояние: повторный запуск установки не выполнялся."
                            }
                        } catch (problem: Exception) {
                            applying.value = false
                            error.value = problem.displayError()
                            message.value = "Не удалось запустить установку. Нажмите «Проверить состояние»; повторный запуск не выполнялся."
                        }
                    }
                }) { Text("Установить") }
            },
            dismissButton = { TextButton(onClick = { confirmApply.value = false }) { Text("Отмена") } },
            title = { Text("Установить ${selected.release}?") },
            text = { Text("Сервер будет перезапущен после установки.") },
        )
    }
}

/**
 * Delay between status polls while a restart is awaited.
 */
private const val POLL_INTERVAL_MILLIS = 2_000L
/**
 * Longest time the polling loop keeps waiting, in seconds, measured per effect run.
 */
private const val CHECK_TIMEOUT_SECONDS = 900L

/**
 * Streams the picked ZIP through ServerZipBody to upload; progress gets the bytes sent and the size
 * (-1 when unknown). The check stops the transfer once this coroutine is cancelled.
 */
private suspend fun ServerUpdatesApi.uploadZip(resolver: ContentResolver, document: ServerZipDocument, progress: (Long, Long) -> Unit): ServerUpdatePreview {
    val context = currentCoroutineContext()
    return upload(ServerZipBody(document.size, { resolver.openInputStream(document.uri) ?: throw IOException("Файл недоступен. Выберите ZIP заново.") }, { context.ensureActive() }, progress))
}

private fun Long.formatBytes(): String = fileSizeLabel(this)

/**
 * A 4xx answer means the server refused, so no install started; any other status (a proxy's 502 or
 * 504 while the service restarts) may hide a start that the status check can still confirm.
 */
private fun ApiException.canConfirmBackendStart(): Boolean = status !in 400..499

/**
 * Only grants that were persisted are released, and a failure to release is ignored.
 */
internal fun releaseDocument(resolver: ContentResolver, document: ServerZipDocument?) {
    if (document == null || !document.persisted) return
    runCatching { resolver.releasePersistableUriPermission(document.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
}

/**
 * Compares the live user id with the one captured when the work started. Async code uses it to
 * drop results that belong to an earlier user.
 */
internal fun isStillOwner(model: EliModel, ownerScopeId: String): Boolean = model.state.value.me?.optString("id") == ownerScopeId

/**
 * API errors show the server message, IO errors go through safeActionDetail, and all others go
 * through userFacingError.
 */
internal fun Exception.displayError(): String = when (this) {
    is ApiException -> message ?: ""
    is IOException -> safeActionDetail(message ?: "")
    else -> userFacingError(this)
}

/**
 * Besides returning true for 401/403, it calls the session-lost callback as a side effect, so
 * callers only need to stop their work.
 */
internal fun Exception.isAuthenticationFailure(authenticationLost: State<() -> Unit>): Boolean {
    if (this is ApiException && status in listOf(401, 403)) {
        authenticationLost.value()
        return true
    }
    return false
}
