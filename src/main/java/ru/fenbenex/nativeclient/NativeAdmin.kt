/*
 * Renders an administrator panel as a full page whose tabs fetch JSON from admin endpoints through
 * model.api.request and display it with the recursive AdminResult renderer. AdminDialog owns the
 * panel state. A tab change relaunches a refresh (adminDialogRefresh) that always reloads the access
 * status first and loads tab data only while the admin session is active; without a session the
 * page shows the PIN sign-in (or PIN creation) form, and the recovery form once a code was mailed.
 * The server tab also restarts services and hosts AdminBackupTools, the updates tab the update
 * history and AdminServerUpdates, the errors tab AdminDiagnosticErrors; the admin* helpers in the
 * AdminDialog*.kt files get the state holders. Button-driven actions go through a shared
 * perform helper that uses a busy flag to skip new clicks while one runs, and puts any failure
 * into a single error string. The service broadcast, live log stream and user confirmation
 * composables keep their own local state. The network test downloads a fixed payload on the IO
 * dispatcher and reports its timings.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

@Composable
fun AdminDialog(model: EliModel, onDismiss: () -> Unit) {
    // Contact name map from the composition local, used by displayName for the user buttons and
    // the dialogs.
    val names = LocalContactNames.current
    val state by model.state.collectAsStateWithLifecycle()
    // Returns before any remember call until state.me is non-null, so nothing is drawn and no
    // state is kept until the current user is known.
    val currentUser = state.me ?: return
    // These snapshots are replaced whole by refresh; an empty JSONObject makes AdminResult draw
    // nothing, so a tab stays blank until its first successful load. The admin* helpers get the
    // *State holders themselves and write them; the delegated vars read and write the same values.
    val statusState = remember { mutableStateOf(JSONObject()) }
    var accessStatus by statusState
    val overviewState = remember { mutableStateOf(JSONObject()) }
    var overview by overviewState
    val metricsState = remember { mutableStateOf(JSONObject()) }
    var metrics by metricsState
    val usersState = remember { mutableStateOf(emptyList<JSONObject>()) }
    var users by usersState
    val selectedState = remember { mutableStateOf<JSONObject?>(null) }
    var selectedUser by selectedState
    // Must equal a key of the tabs list below and of the branches in refresh and in the page body;
    // changing it restarts the LaunchedEffect keyed on it.
    val tabState = remember { mutableStateOf("overview") }
    var tab by tabState
    // The sign-in form's PIN and, when a PIN is created, its repeat.
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var error by remember { mutableStateOf("") }
    val noticeState = remember { mutableStateOf("") }
    var pinNotice by noticeState
    var busy by remember { mutableStateOf(false) }
    val errorsState = remember { mutableStateOf(emptyList<JSONObject>()) }
    var errors by errorsState
    // Keyed by test name, so running the same test again replaces its earlier entry instead of
    // adding a second one.
    val resultsState = remember { mutableStateOf(emptyMap<String, JSONObject>()) }
    var testResults by resultsState
    val recovery = remember { mutableStateOf(false) }
    var pinRecoveryRequested by recovery
    // The recovery form: the e-mailed code, the new PIN and its repeat.
    val code = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val newConfirm = remember { mutableStateOf("") }
    // Seconds left before another PIN code may be requested; the security button stays disabled
    // while this is above zero.
    var pinRetry by remember { mutableIntStateOf(0) }
    // Action name paired with the target user; while non-null the confirmation dialog is shown.
    val actionState = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    var pendingUserAction by actionState
    val scope = rememberCoroutineScope()
    // Runs an admin action unless another one is still in progress.
    val perform: (suspend () -> Unit) -> Unit = remember(scope) {
        { block ->
            if (!busy) {
                // Clicks that arrive while busy is true are dropped without queuing; busy is set
                // inside the launched coroutine, so the flag covers the whole block.
                scope.launch {
                    busy = true
                    error = ""
                    pinNotice = ""
                    try {
                        block()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // An exception without a message leaves error blank, so such a failure
                        // shows no text.
                        error = e.message.orEmpty()
                    } finally {
                        // Cleared in finally so the buttons are enabled again after both success
                        // and failure.
                        busy = false
                    }
                }
            }
        }
    }
    suspend fun refresh() = adminDialogRefresh(model, statusState, tabState, overviewState, metricsState, queryState, usersState, errorsState)
    // Keyed on tab, so switching tabs cancels the previous load and starts a new one; unlike
    // perform, this load does not check busy first.
    LaunchedEffect(tab) {
        busy = true
        error = ""
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message.orEmpty()
        } finally {
            busy = false
        }
    }
    // The key is the boolean, so the effect restarts only when the count goes from zero to
    // positive, not on each decrement. With retry_after 60 the loop takes about 60 one-second
    // steps down to zero. The key then flips back to false and the relaunched loop exits at once.
    LaunchedEffect(pinRetry > 0) {
        while (pinRetry > 0) {
            delay(1000)
            pinRetry -= 1
        }
    }
    fun requestPinCode() = perform {
        val result = model.api.request(
            "/api/admin/access/change-pin/request",
            JSONObject(),
        )
        // The cooldown falls back to 60 seconds when the response has no retry_after.
        pinRetry = result.optInt("retry_after", 60)
        pinRecoveryRequested = true
        // The built-in notice is used only when the response has no message field.
        pinNotice = result.optString(
            "message",
            "Код отправлен на основной email",
        )
    }
    // Pairs of tab key and button label; list order sets the order of the buttons.
    val tabs = listOf(
        "overview" to "Обзор",
        "users" to "Пользователи",
        "server" to "Сервер",
        "tests" to "Тесты",
        "errors" to "Ошибки",
        "messages" to "Сообщения",
        "updates" to "Обновления",
        "security" to "Доступ",
    )
    FullPage(
        title = "Панель администратора",
        onDismiss = onDismiss,
    ) { padding ->
        // The 16dp padding comes after verticalScroll, so it sits inside the scrolling area and
        // scrolls with the content. The outer padding's insets are consumed so children do not
        // apply them a second time.
        Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        if (pinNotice.isNotBlank()) {
            Text(pinNotice, color = EliBlue)
        }
        // optBoolean gives false for a missing key, so an empty status object leads to the PIN
        // screen.
        if (!accessStatus.optBoolean("session_active")) {
        // When no PIN is configured yet, the form switches to creation mode and asks for a
        // confirmation field.
        val pinConfigured = accessStatus.optBoolean("pin_configured")
        Text(if (pinConfigured) "Вход в панель" else "Создайте PIN панели", style = MaterialTheme.typography.titleLarge)
        Text("Отдельный PIN администратора: 4–6 цифр", color = EliMuted)
        SecretField("PIN", pin.value, true) { pin.value = it }
        if (!pinConfigured) SecretField("Повторите PIN", confirm.value, true) { confirm.value = it }
        // matches needs the whole string to fit, so "0123" enables the button while "123" and
        // "1234567" do not. In creation mode the PIN must also equal the confirmation.
        Button(onClick = { perform { adminDialogSubmitPin(model, pinConfigured, pin, confirm, statusState, tabState, overviewState, metricsState, queryState, usersState, errorsState) } }, Modifier.fillMaxWidth(), enabled = !busy && pin.value.matches(Regex("[0-9]{4,6}")) && (pinConfigured || pin.value == confirm.value)) { Text(if (pinConfigured) "Войти" else "Создать PIN") }
        // The button stays disabled while pinRetry is above zero, and its label shows the
        // remaining seconds instead.
        if (pinConfigured) TextButton({ requestPinCode() }, enabled = !busy && pinRetry == 0) { Text(if (pinRetry > 0) "Повторить можно через $pinRetry сек." else "Я забыл PIN") }
        } else {
        // The button of the active tab is disabled, which marks it as selected and prevents a
        // pointless relaunch of the same tab.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
        tabs.forEach { (key, label) ->
            TextButton(onClick = { tab = key }, enabled = key != tab) { Text(label) }
        }
        }
        // A tab without a branch here shows only the tab buttons and any error or notice text.
        when (tab) {
            "overview" -> AdminResult(overview)
            "server" -> {
                AdminResult(metrics)
                // The first part of each pair is the key sent with the restart, and the second
                // part is only used in the labels. A confirmation step comes before perform, and
                // the reload afterwards shows the new uptime.
                listOf("elichat-service" to "elichat.service", "elichat" to "elichat", "frpc" to "frpc").forEach { (svc, name) -> ConfirmButton("Перезапустить $name", "Перезапустить $name? Соединения с этой службой временно прервутся.", onConfirm = { perform { model.restartAndObserve(svc, noticeState); refresh() } }) }
                AdminLiveLogs(model)
                AdminBackupTools(model)
            }
            "users" -> {
                NativeField("Найти пользователя", query) { query = it }
                // The search reruns refresh, which reads the current text from query.
                Button({ perform { refresh() } }, enabled = !busy) { Text("Искать") }
                // A tap loads the user's detail, which opens the user page below; while busy
                // perform would drop the tap, so the rows are disabled then.
                users.forEach { user ->
                    TextButton(onClick = { perform { model.loadSelectedUser(user, selectedState) } }, enabled = !busy) { Text(displayName(user, names)) }
                }
            }
            "tests" -> {
                // Each run replaces every test's entry with a fresh result; the network one is
                // measured here by nativeNetworkTest.
                TextButton(
                    enabled = !busy,
                    onClick = { perform { model.runDiagnostics(resultsState, noticeState) } },
                ) { Text("Запустить тесты") }
                testResults.forEach { (name, result) ->
                    Text(name, color = EliBlue)
                    AdminResult(result)
                }
            }
            // Refresh and clear both go through perform.
            "errors" -> AdminDiagnosticErrors(errors, busy, onRefresh = { perform { refresh() } }, onClear = { perform { clearAdminErrors(model, statusState, tabState, overviewState, metricsState, queryState, usersState, errorsState) } })
            "messages" -> AdminServiceMessages(model)
            "updates" -> {
                // History is drawn above the update controls.
                AdminUpdateHistory(model)
                // Called when the server reports that the panel session has ended
                AdminServerUpdates(model) {
                    // This status flips the check on session_active back to the sign-in form, with
                    // pinConfigured true. Both PIN fields are cleared so the old PIN is not
                    // prefilled.
                    accessStatus = JSONObject().put("pin_configured", true).put("session_active", false)
                    pin.value = ""
                    confirm.value = ""
                    error = "Сеанс панели завершён. Введите PIN администратора снова."
                }
            }
            "security" -> {
                // Shows the raw access status returned by refresh, including session_active.
                AdminResult(accessStatus)
                TextButton(
                    enabled = !busy && pinRetry == 0,
                    onClick = { requestPinCode() },
                ) { Text("PIN администратора") }
            }
        }
        // Sign-out comes after the when, so it is reachable from every tab of an active session.
        TextButton({ perform { adminDialogLogout(model, statusState, selectedState, recovery) } }, enabled = !busy) { Text("Выйти из панели") }
        }
        // This form sits outside the session check, so it appears on the sign-in screen as well as
        // in the panel once a code was requested. The button needs exactly six code digits and a
        // new PIN of 4–6 digits that matches its repeat, so a code of "12345" keeps it disabled.
        if (pinRecoveryRequested) { SecretField("Код из письма — 6 цифр", code.value, true) { code.value = it }; SecretField("Новый PIN", newPin.value, true) { newPin.value = it }; SecretField("Повторите новый PIN", newConfirm.value, true) { newConfirm.value = it }; Button(onClick = { perform { adminDialogCompletePinChange(model, code, newPin, newConfirm, recovery, statusState, tabState, overviewState, metricsState, queryState, usersState, errorsState, noticeState) } }, enabled = !busy && code.value.matches(Regex("[0-9]{6}")) && newPin.value.matches(Regex("[0-9]{4,6}")) && newPin.value == newConfirm.value) { Text("Сменить PIN и выйти") } }
        }
    }
    // A second full page drawn over the panel; dismissing it also clears the shared error so the
    // message does not carry back to the panel.
    selectedUser?.let { user ->
        FullPage(
            title = "Пользователь Eli",
            onDismiss = {
                selectedUser = null
                error = ""
            },
        ) {
            Text(displayName(user, names))
            Text(listOf(if (user.optString("role") == "admin") "Администратор" else "Пользователь", if (user.optBoolean("banned")) "Заблокирован" else "", user.optString("email")).filter { it.isNotBlank() }.joinToString(" · "), color = EliMuted)
            // Each button only names the action; AdminUserConfirmation below asks before it runs.
            listOf(
                if (user.optBoolean("banned")) "unban" to "Разблокировать" else "ban" to "Заблокировать",
                if (user.optString("role") == "admin") "role-user" to "Снять права администратора" else "role-admin" to "Назначить администратором",
                "delete" to "Удалить пользователя",
            ).forEach { (action, label) -> TextButton(onClick = { pendingUserAction = action to user }, enabled = !busy) { Text(label) } }
        }
    }
    // The destructured pair supplies the action and target user for the dialog, which is dismissed
    // by clearing the pair.
    pendingUserAction?.let { (action, user) ->
        AdminUserConfirmation(
            action = action,
            user = user,
            busy = busy,
            error = error,
            onCancel = {
                pendingUserAction = null
                error = ""
            },
            onConfirm = { body ->
                perform {
                    // The action is cleared once the server took it, so the dialog closes even if
                    // the reload then fails; a refused action keeps it open with the error. The
                    // user page then shows the reloaded user (a deleted one closes it).
                    adminDialogUserAction(user, model, action, body, actionState, selectedState, statusState, tabState, overviewState, metricsState, queryState, usersState, errorsState)
                }
            },
        )
    }
}

/**
 * Confirmation dialog for an admin action on one user. It builds a JSON body holding only the
 * fields the action needs and passes it to onConfirm. While busy, both buttons and outside taps do
 * nothing, so the dialog cannot close during a request.
 */
@Composable
private fun AdminUserConfirmation(
    action: String,
    user: JSONObject,
    busy: Boolean,
    error: String,
    onCancel: () -> Unit,
    onConfirm: (JSONObject) -> Unit,
) {
    val names = LocalContactNames.current
    var pin by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // A PIN is needed for delete and for every action starting with "role-": "role-admin" needs
    // one, "ban" does not.
    val requiresPin = action == "delete" || action.startsWith("role-")
    // Any action string not listed falls to the unblock title.
    val title = when (action) {
        "delete" -> "Удалить пользователя?"
        "ban" -> "Заблокировать пользователя?"
        "role-user" -> "Снять права администратора?"
        "role-admin" -> "Назначить администратором?"
        else -> "Разблокировать пользователя?"
    }
    // Confirm stays disabled until a non-blank PIN is entered when one is required. The body gets
    // "pin" only for PIN actions, "reason" only for ban and "role" only for role changes.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            TextButton(
                enabled = !busy && (!requiresPin || pin.isNotBlank()),
                onClick = {
                    val body = JSONObject()
                    if (requiresPin) body.put("pin", pin)
                    if (action == "ban") body.put("reason", reason)
                    // A role change names the new role: "role-admin" sends role "admin".
                    if (action.startsWith("role-")) body.put("role", action.removePrefix("role-"))
                    onConfirm(body)
                },
            ) { Text("Подтвердить") }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                enabled = !busy,
            ) { Text("Отмена") }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(displayName(user, names))
                if (action == "delete") {
                    Text("Аккаунт и связанные данные будут удалены навсегда.")
                }
                if (requiresPin) {
                    SecretField("PIN администратора", pin, true) { pin = it }
                }
                if (action == "ban") {
                    // The reason is cut to its first 300 characters as the user types.
                    NativeField(
                        "Причина блокировки",
                        reason,
                        false,
                    ) { reason = it.take(300) }
                }
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/**
 * Broadcast form: it loads the recipient count once, asks for confirmation, then posts the text
 * with a request id and shows the sent count or the failure in the same result line.
 */
@Composable
private fun AdminServiceMessages(model: EliModel) {
    var recipients by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    // Replaced on every edit and after a successful send. Resending unchanged text after a failure
    // therefore reuses the same id.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    val scope = rememberCoroutineScope()
    // The Unit key runs the load once per entry into composition. On failure recipients stays 0,
    // which keeps the send button disabled.
    LaunchedEffect(Unit) {
        try {
            recipients = model.api.request("/api/admin/service-messages").optInt("recipients")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            result = userFacingError(e)
        }
    }
    Text(
        "Сервисные сообщения Eli",
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        "Получателей: $recipients. Пользователи не смогут ответить.",
        color = EliMuted,
    )
    // Input is cut to 10,000 characters, and each change issues a new request id.
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = text,
        onValueChange = {
            text = it.take(10_000)
            requestId = UUID.randomUUID().toString()
        },
        enabled = !busy,
        label = { Text("Сообщение") },
        minLines = 4,
    )
    if (result.isNotBlank()) {
        Text(result, color = EliBlue)
    }
    // Sending requires non-blank text, at least one recipient and no request in progress.
    Button(
        enabled = text.isNotBlank() && recipients > 0 && !busy,
        onClick = { confirmation = true },
    ) {
        Text(if (busy) "Отправка…" else "Отправить всем")
    }
    if (confirmation) {
        AlertDialog(
            onDismissRequest = { confirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmation = false
                        busy = true
                        scope.launch {
                            // On success the sent count is shown, the text is cleared and a new id
                            // is drawn. Any failure becomes the result message. busy is reset
                            // after either outcome.
                            runCatching {
                                val response = model.api.request(
                                    "/api/admin/service-messages",
                                    json(
                                        "text" to text,
                                        "request_id" to requestId,
                                    ),
                                )
                                result = "Отправлено: ${response.optInt("sent")}"
                                text = ""
                                requestId = UUID.randomUUID().toString()
                            }.onFailure { result = userFacingError(it) }
                            busy = false
                        }
                    },
                ) { Text("Подтвердить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = false }) { Text("Отмена") }
            },
            title = { Text("Отправить всем?") },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // The preview repeats the count and the full text, scrollable within at most
                    // 360 dp, so a long message can be checked before it goes to everyone.
                    Text("Получателей: $recipients")
                    Text(text)
                }
            },
        )
    }
}

/**
 * Draws every key of a JSON object as one line. A nested object becomes a blue header followed by
 * its own keys drawn recursively. Known keys get a Russian label; unknown keys are shown as they
 * are.
 */
@Composable
internal fun AdminResult(result: JSONObject) {
    val labels = mapOf(
        "cpu_count" to "Ядра CPU",
        "ram_total" to "Всего RAM",
        "disk_free" to "Свободно на диске",
        "mb_per_sec" to "МБ/с",
        "write_mb_per_sec" to "Запись, МБ/с",
        "read_mb_per_sec" to "Чтение, МБ/с",
        "seconds" to "Время, с",
        "mbps" to "Мбит/с",
        "latency_ms" to "Задержка, мс",
        "download_bytes" to "Получено, байт",
        "realtime_speed" to "Скорость к реальному времени",
        "encode_realtime_speed" to "Скорость кодирования",
        "width" to "Ширина",
        "height" to "Высота",
        "duration" to "Длительность, с",
        "message" to "Сообщение",
        "status" to "Результат",
        "codec" to "Кодек",
        "version" to "Версия",
        "file" to "Файл",
        "size" to "Размер",
        "sha256_per_sec" to "SHA-256 в секунду",
    )
    result.keys().asSequence().forEach { key ->
        val value = result.opt(key)
        if (value is JSONObject) {
            Text(key, color = EliBlue)
            AdminResult(value)
        } else {
            val label = labels[key] ?: key
            // Doubles get two decimals in the default locale, so 12.3456 shows as "12.35", or
            // "12,35" under a comma locale. Other values, arrays included, use toString.
            val displayValue = if (value is Double) "%.2f".format(value) else value.toString()
            Text("$label: $displayValue", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A switch streams the server log while on. Lines gathered earlier stay visible after it is turned
 * off and new ones are appended when it is turned on again.
 */
@Composable
private fun AdminLiveLogs(model: EliModel) {
    var enabled by remember { mutableStateOf(false) }
    var lines by remember { mutableStateOf(emptyList<String>()) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Журнал Eli",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
        )
        Switch(checked = enabled, onCheckedChange = { enabled = it })
    }
    // Keyed on enabled: turning the switch on opens the stream, and turning it off or leaving the
    // composition runs onDispose, which cancels both the HTTP call and the coroutine.
    DisposableEffect(enabled) {
        var call: Call? = null
        var job: Job? = null
        if (enabled) {
            error = ""
            // newBuilder keeps the shared client's settings but sets the read timeout to 0, which
            // OkHttp treats as no timeout, so a stream that stays quiet for a while is not cut
            // off.
            call = model.api.client.newBuilder()
                .readTimeout(0, TimeUnit.SECONDS)
                .build()
                .newCall(
                    Request.Builder()
                        .url(model.api.url("/api/admin/ops/logs/elichat"))
                        .build(),
                )
            job = scope.launch {
                withContext(Dispatchers.IO) {
                    runCatching {
                        call?.execute()?.use { response ->
                            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                            response.body?.source()?.use { source ->
                                while (!source.exhausted() && isActive) {
                                    // A null at end of input skips to the loop check, which then
                                    // exits because the source is exhausted.
                                    val event = source.readUtf8Line() ?: continue
                                    // Only event-stream lines starting with "data:" carry entries;
                                    // other lines, such as blank separators, are skipped.
                                    if (!event.startsWith("data:")) continue
                                    val payload = event.removePrefix("data:").trim()
                                    if (payload.isBlank()) continue
                                    // A payload that is not JSON is wrapped as a message: "data:
                                    // hello" yields {"message":"hello"} and the line "hello".
                                    val item = runCatching { JSONObject(payload) }.getOrDefault(
                                        JSONObject().put("message", payload),
                                    )
                                    // Timestamp and message are joined with a space, skipping
                                    // blank parts. If both are missing, the raw payload is shown
                                    // instead.
                                    val line = listOfNotNull(
                                        item.optString("timestamp").takeIf(String::isNotBlank),
                                        item.optString("message").takeIf(String::isNotBlank),
                                    ).joinToString(" ")
                                    // The state is updated on the main dispatcher, not from the IO
                                    // thread that reads the stream.
                                    withContext(Dispatchers.Main) {
                                        lines = lines + line.ifBlank { payload }
                                    }
                                }
                            }
                        }
                    }.onFailure {
                        // Failures caused by cancelling the call are silent. Others, such as a 403
                        // reply turned into "HTTP 403", are shown as an error.
                        if (call?.isCanceled() != true) {
                            withContext(Dispatchers.Main) {
                                error = userFacingError(it)
                            }
                        }
                    }
                }
            }
        }
        onDispose {
            call?.cancel()
            job?.cancel()
        }
    }
    if (error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // The panel stays visible after the stream is switched off as long as lines remain.
    if (enabled || lines.isNotEmpty()) Surface(shape = RoundedCornerShape(16.dp), color = EliPanel) {
        SelectionContainer {
            Column {
                lines.forEach { Text(it) }
            }
        }
    }
}

/**
 * Downloads a test payload of 8 × 1024 × 1024 = 8,388,608 bytes and reports latency, byte count,
 * throughput and total time. The work runs on the IO dispatcher because execute and the reads
 * block.
 */
internal suspend fun nativeNetworkTest(model: EliModel): JSONObject = withContext(Dispatchers.IO) {
    val started = System.nanoTime()
    val request = Request.Builder()
        .url(model.api.url("/api/admin/tests/network?bytes=${8 * 1024 * 1024}"))
        .header("Cache-Control", "no-cache")
        .build()
    model.api.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw IOException("Ошибка ${response.code}")
        }
        // The time until execute returns with the response headers is taken as the latency, in
        // milliseconds.
        val latency = (System.nanoTime() - started) / 1_000_000.0
        var downloaded = 0L
        response.body?.byteStream()?.use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                // Checked between 32 KiB reads, so cancelling the test stops the download at the
                // next chunk.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                // Counts the bytes actually received, which can differ from the requested size; a
                // response without a body reports 0.
                downloaded += read
            }
        }
        // Total time includes the latency above, so the throughput covers the whole exchange. For
        // example, 8,388,608 bytes in 2 s gives 67,108,864 bits / 2 / 1,000,000 ≈ 33.55 Mbit/s.
        val seconds = (System.nanoTime() - started) / 1_000_000_000.0
        json(
            "latency_ms" to latency,
            "download_bytes" to downloaded,
            "mbps" to downloaded * 8.0 / seconds / 1_000_000.0,
            "seconds" to seconds,
        )
    }
}

/**
 * Reloads the panel: the access status first, then the open tab's data while the admin session is
 * active. Tabs without a branch here (tests, messages, security, updates) only refresh the access
 * status, which the security tab shows; the search reruns it on the users tab with the query.
 */
internal suspend fun adminDialogRefresh(
    model: EliModel,
    status: MutableState<JSONObject>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>,
) {
    status.value = model.api.request("/api/admin/access/status")
    // optBoolean gives false for a missing key, so an absent flag counts as an inactive
    // session and the tab keeps its previous data.
    if (!status.value.optBoolean("session_active")) return
    when (tab.value) {
        "overview" -> overview.value = model.api.request("/api/admin/overview")
        "server" -> {
            val result = model.api.request("/api/admin/server")
            // A response without a metrics object shows an empty panel instead of failing.
            metrics.value = result.optJSONObject("metrics") ?: JSONObject()
        }
        "users" -> users.value = model.api.request(
            "/api/admin/users?q=${URLEncoder.encode(query.value, "UTF-8")}",
        ).objects("users")
        "errors" -> errors.value = model.api.request(
            "/api/admin/errors?limit=200",
        ).objects("errors")
    }
}
