/*
 * Draws the admin panel body. When the status object has no active session, it shows a PIN sign-in
 * or PIN-creation form; otherwise it shows tab chips, the content of the chosen tab and a sign-out
 * row. Every state value comes from the caller as a MutableState. The admin* suspend helpers
 * receive that state and update it, so this function mostly reads it back. Every server action is
 * wrapped in perform, which takes a suspend block. The PIN recovery form sits outside both
 * branches, so it appears whenever the recovery flag is set.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Holds no state of its own. Every value it reads or writes belongs to the caller, so it lasts as
 * long as the caller keeps it, and the helpers given the same objects see the same values.
 */
@Composable
private fun AdminDialogContent(
    padding: PaddingValues,
    perform: (suspend () -> Unit) -> Unit,
    model: EliModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    status: MutableState<JSONObject>,
    pin: MutableState<String>,
    confirm: MutableState<String>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>,
    retry: MutableIntState,
    recovery: MutableState<Boolean>,
    sections: List<Pair<String, String>>,
    me: JSONObject,
    contactNames: ContactNameDirectory,
    selected: MutableState<JSONObject?>,
    results: MutableState<Map<String, JSONObject>>,
    code: MutableState<String>,
    newPin: MutableState<String>,
    newConfirm: MutableState<String>
) {
    // The 16dp padding comes after verticalScroll, so it sits inside the scrolling area and
    // scrolls with the content. The outer padding's insets are consumed so children do not apply
    // them a second time.
    Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The progress bar, error and notice lines sit above both branches, so they show on the
        // sign-in screen and in the panel alike.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        if (notice.value.isNotBlank()) Text(notice.value, color = EliBlue)
        // optBoolean gives false for a missing key, so an empty status object leads to the PIN
        // screen.
        if (!status.value.optBoolean("session_active")) {
        // When no PIN is configured yet, the form switches to creation mode and asks for a
        // confirmation field.
        val pinConfigured = status.value.optBoolean("pin_configured")
        Text(if (pinConfigured) "Вход в панель" else "Создайте PIN панели", style = MaterialTheme.typography.titleLarge)
        Text("Отдельный PIN администратора: 4–6 цифр", color = EliMuted)
        SecretField("PIN", pin.value, true) { pin.value = it }
        if (!pinConfigured) SecretField("Повторите PIN", confirm.value, true) { confirm.value = it }
        // matches needs the whole string to fit, so "0123" enables the button while "123" and
        // "1234567" do not. In creation mode the PIN must also equal the confirmation.
        Button(onClick = { perform { adminPinSubmit(model, pinConfigured, pin, confirm, status, tab, overview, metrics, query, users, errors) } }, Modifier.fillMaxWidth(), enabled = !busy.value && pin.value.matches(Regex("[0-9]{4,6}")) && (pinConfigured || pin.value == confirm.value)) { Text(if (pinConfigured) "Войти" else "Создать PIN") }
        // The button stays disabled while retry is above zero, and its label shows the remaining
        // seconds instead.
        if (pinConfigured) TextButton({ perform { adminRetryReset(model, retry, recovery, notice) } }, enabled = !busy.value && retry.intValue == 0) { Text(if (retry.intValue > 0) "Повторить можно через ${retry.intValue} сек." else "Я забыл PIN") }
        } else {
        // Chip clicks are ignored while busy, so the tab cannot change under a running request.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { sections.forEach { (key, label) -> FilterChip(selected = tab.value == key, onClick = { if (!busy.value) tab.value = key }, label = { Text(label) }) } }
        // An unknown tab key draws no tab content, but the sign-out row below still appears.
        when (tab.value) {
        "overview" -> {
        // A missing stats object becomes an empty one, so every tile still renders.
        val stats = overview.value.optJSONObject("stats") ?: JSONObject()
        // chunked(2) turns the eight keys into four rows of two. weight(1f) gives the tiles in a
        // row equal widths.
        listOf("users" to "Пользователи","active_day" to "Активные за сутки","active_week" to "Активные за неделю","messages" to "Сообщения","groups" to "Закрытые чаты","devices" to "Устройства","websockets" to "Соединения","push_users" to "Push-подписки").chunked(2).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { row.forEach { (key,label)->Surface(Modifier.weight(1f).neonOutline(shape=RoundedCornerShape(20.dp),alpha=.25f),shape=RoundedCornerShape(20.dp),color=EliPanel){OverviewTile(stats,key,label)} } } }
        val server = overview.value.optJSONObject("server")
        // A missing server object or disk_free value is shown as 0 bytes.
        DetailLine(Icons.Rounded.Storage,"Свободно на диске",fileSizeLabel(server?.optLong("disk_free")?:0L))
        }
        "messages" -> {
            AdminServiceMessages(model)
        }
        "server" -> { AdminBackupTools(model)
        Text("Состояние Eli", style = MaterialTheme.typography.titleLarge)
        // isNull is true for both a missing key and a JSON null, and both show a dash. A value of
        // 12.5 shows as "12.5%".
        DetailLine(Icons.Rounded.Speed,"Процессор",if(metrics.value.isNull("cpu_percent"))"—" else "${metrics.value.optDouble("cpu_percent")}%")
        // optLong returns 0 for a missing key, so absent metrics show a zero size.
        listOf("ram_used" to "Использовано RAM","ram_available" to "Доступно RAM","disk_free" to "Свободно на диске","uploads_size" to "Загруженные файлы","process_rss" to "Память Eli").forEach { (key,label)-> DetailLine(Icons.Rounded.Storage,label,fileSizeLabel(metrics.value.optLong(key))) }
        // The uptime seconds are turned into milliseconds, so 90.5 becomes 90500. A missing value
        // gives NaN, and NaN.toLong() is 0.
        DetailLine(Icons.Rounded.Schedule,"Eli работает",mediaTime((metrics.value.optDouble("app_uptime_seconds")*1000).toLong()))
        DetailLine(Icons.Rounded.Call,"Активные звонки",metrics.value.optInt("active_calls").toString())
        DetailLine(Icons.Rounded.Notifications,"Firebase",if(metrics.value.optBoolean("fcm_ready"))"Подключён" else "Не подключён")
        DetailLine(Icons.Rounded.Cloud,"Web Push",if(metrics.value.optBoolean("webpush_ready"))"Подключён" else "Не подключён")
        Text("Управление службами", style = MaterialTheme.typography.titleMedium)
        // The first part of each pair is the key sent with the restart, and the second part is
        // only used in the labels. A confirmation step comes before perform.
        listOf("elichat-service" to "elichat.service","elichat" to "elichat","frpc" to "frpc").forEach { (svc,name)-> ConfirmButton("Перезапустить $name", "Перезапустить $name? Соединения с этой службой временно прервутся.", onConfirm = { perform { adminServiceRestart(model, this@Column, svc, notice) } }) }
        AdminLiveLogs(model)
        // The remember is not keyed. It starts from the email in me, and because it sits inside
        // this branch, leaving the tab forgets any edit.
        var email by remember { mutableStateOf(me.optString("email")) }
        NativeField("Email для тестового письма", email) { email = it }
        // The test mail is only sent to something that looks like an address
        ConfirmButton("Отправить тестовое письмо", "Отправить одно тестовое письмо на $email?", onConfirm = { if (email.contains("@")) perform { adminTestMail(email, model, notice) } }) }
        "updates" -> {
            // History is drawn above the update controls.
            AdminUpdateHistory(model)
            AdminUpdates(model)
            // Called when the server reports that the panel session has ended
            AdminServerUpdates(model) {
                // This status flips the check on session_active back to the sign-in form, with
                // pinConfigured true. Both PIN fields are cleared so the old PIN is not prefilled.
                status.value = JSONObject().put("pin_configured", true).put("session_active", false)
                pin.value = ""
                confirm.value = ""
                error.value = "Сеанс панели завершён. Введите PIN администратора снова."
            }
        }
        "users" -> {
            NativeField("Найти пользователя", query.value) { query.value = it }
            // The search reads the current text from query.
            Button({ perform { adminSearchUsers(model, status, tab, overview, metrics, query, users, errors) } }, enabled = !busy.value) { Text("Искать") }
            // The admin role comes before the banned flag, and blank parts are filtered out before
            // joining, so a banned user with no email shows just "Заблокирован" with no stray
            // separator.
            users.value.forEach { user -> SettingsRow(Icons.Rounded.Person, displayName(user, contactNames), listOf(if (user.optString("role") == "admin") "Администратор" else if (user.optBoolean("banned")) "Заблокирован" else "Пользователь", user.optString("email")).filter { it.isNotBlank() }.joinToString(" · ")) { perform { adminSelectUser(model, user, selected) } } }
        }
        "errors" -> {
        // The error list is passed as a plain snapshot. Retry and clear both go through perform
        // and get the same shared panel state.
        AdminDiagnosticErrors(errors.value, busy.value, onRetry = { perform { adminErrorsRetry(model, status, tab, overview, metrics, query, users, errors) } }, onClear = { perform { adminErrorsClear(model, status, tab, overview, metrics, query, users, errors) } })
        }
        "tests" -> {
            Text("Диагностика", style = MaterialTheme.typography.titleLarge)
            Text("Тесты запускаются вручную и показывают реальные результаты сервера.", color = EliMuted, style = MaterialTheme.typography.bodySmall)
            Button(onClick = { perform { adminRunTests(model, results, notice) } }, enabled = !busy.value) { Text("Запустить тесты") }
            // Each card gets the shared results map, and its key names the result it looks up
            // there.
            listOf("system" to "Система","disk" to "Диск","cpu" to "Процессор","ffmpeg" to "FFmpeg","video" to "Видео","http" to "Локальный HTTP","network" to "Канал до телефона").forEach { (key,label)->Surface(shape=RoundedCornerShape(20.dp),color=EliPanel){TestResultCard(key,label,perform,model,busy,results)} }
        }
        "security" -> { Text("PIN администратора", style = MaterialTheme.typography.titleLarge); Text("Этот PIN защищает доступ к панели. Для смены нужен код с основного email.", color = EliMuted); Button(onClick = { perform { adminRequestRecoveryCode(model, retry, recovery, notice) } }, enabled = !busy.value && retry.intValue == 0) { Text(if (retry.intValue > 0) "Повторить можно через ${retry.intValue} сек." else "Отправить ещё раз") } }
        else -> {}
        }
        // This row comes after the when, so sign-out and PIN reset are reachable from every tab of
        // an active session.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { TextButton({ perform { adminSignOut(model, status, tab, overview, metrics, query, users, errors) } }, enabled = !busy.value) { Text("Выйти из панели") }; TextButton({ perform { adminSelectRecovery(model, status, selected, recovery) } }, enabled = !busy.value) { Text("Сбросить PIN") } }
        }
        // This form sits outside the session check, so it appears on the sign-in screen as well as
        // in the panel. The button needs exactly six code digits and a new PIN of 4–6 digits that
        // matches its repeat, so a code of "12345" keeps it disabled.
        if (recovery.value) { SecretField("Код из письма — 6 цифр", code.value, true) { code.value = it }; SecretField("Новый PIN", newPin.value, true) { newPin.value = it }; SecretField("Повторите новый PIN", newConfirm.value, true) { newConfirm.value = it }; Button(onClick = { perform { adminConfirmRecovery(model, code, newPin, newConfirm, recovery, status, tab, overview, metrics, query, users, errors, notice) } }, enabled = !busy.value && code.value.matches(Regex("[0-9]{6}")) && newPin.value.matches(Regex("[0-9]{4,6}")) && newPin.value==newConfirm.value) { Text("Сменить PIN и выйти") } }
    }
}
