/*
 * Walks the server administration panel through the UI, one panel area per test: users, server
 * figures and log, diagnostics, errors, service messages, restarts, backups and updates. Each test
 * seeds its admin (and sometimes a peer) on StubServer, signs in, opens settings and then the
 * panel, and creates the panel PIN, which opens the session every tab needs. Helpers wait for
 * texts with per-step timeouts and click enabled buttons through their semantics action. System
 * document pickers are answered through Robolectric's shadow activity and content resolver. A few
 * tests edit eli.stub.db under eli.stub.lock mid-flow to steer the server, for example uptime
 * starts and backup progress.
 */
package ru.fenbenex.nativeclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import eli.stub.StubServer
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The server administration panel (AdminDialog) against the stand-in, each job from the start as an
 * admin user, who opens it from the settings tab (SettingsTitle's "Панель администратора").
 */
class AdminTest : EliAppTest() {
    /**
     * For slow steps such as diagnostics, restarts and backups; calls with only a text go to
     * another overload.
     */
    private fun waitFor(text: String, ms: Long) = compose.waitUntil(ms) { has(text) }
    /**
     * Matches an editable field by its label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /** Clicks the control with this text once it is enabled, scrolled into view where it scrolls. */
    private fun tap(text: String): SemanticsNodeInteraction {
        // Excluding text fields keeps a field whose label or typed text equals the caption from
        // being clicked.
        val button = hasText(text) and hasClickAction() and !hasSetTextAction()
        // Waits up to 15 s for an enabled match; onNode below still has to resolve the plain
        // matcher to a single node.
        compose.waitUntil(15_000) { compose.onAllNodes(button and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The button's own action: the panel's progress lines move the layout under a touch.
        return compose.onNode(button).also { runCatching { it.performScrollTo() } }.apply { performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick) }
    }

    /** Signs in through AuthScreen and opens the settings tab, whose title carries the panel entry for admins. */
    private fun signInToSettings(email: String = me) {
        signIn(email)
        // The settings tab is found by its icon's content description.
        compose.onNodeWithContentDescription("Настройки").performClick()
    }

    private fun openPanel() {
        // The first of possibly several nodes with this text is clicked.
        compose.onAllNodesWithText("Панель администратора")[0].performClick()
        // A first visit shows PIN creation; an admin who already has a PIN gets the panel login
        // instead.
        compose.waitUntil(15_000) { has("Создайте PIN панели") || has("Вход в панель") }
    }

    /** The admin's first visit: creates the panel PIN, which opens the session. */
    private fun createPin(pin: String = "1234") {
        waitFor("Создайте PIN панели")
        field("PIN").performTextInput(pin)
        field("Повторите PIN").performTextInput(pin)
        tap("Создать PIN")
        // The session is open once the sign-out button appears.
        waitFor("Выйти из панели")
    }

    /**
     * Leaving the panel returns to its PIN login form, which the next steps rely on.
     */
    private fun signOutOfPanel() { tap("Выйти из панели"); waitFor("Вход в панель") }

    /**
     * Exact text match, so a tab label does not match longer texts that merely contain it.
     */
    private fun tab(label: String) = compose.onNode(hasText(label, substring = false) and hasClickAction()).performScrollTo().performClick()

    /** Answers the document picker (intent action) that the app started with this uri. */
    private fun answerPicker(action: String, uri: Uri) {
        // Results are delivered through the activity's shadow, as if the user had picked the
        // document.
        val shadow = shadowOf(compose.activity)
        var started: Intent? = null
        // Drains the started-for-result queue until an intent with this action turns up; entries
        // drained before it are dropped.
        compose.waitUntil(15_000) { started = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == action }?.intent; started != null }
        // Delivered on the UI thread with RESULT_OK and the uri as the intent's data.
        compose.runOnUiThread { shadow.receiveResult(started, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /**
     * Takes the first node containing the key, keeps the text after the colon and turns a decimal
     * comma into a dot, so "app_uptime_seconds: 3,5" gives 3.5; throws if no such node exists.
     */
    private fun uptime(): Double = compose.onAllNodes(hasText("app_uptime_seconds:", substring = true)).fetchSemanticsNodes()
        .first().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.substringAfter(':').trim().replace(',', '.').toDouble()

    @Test
    fun createPinThenUnlockAndResetForgottenPinWithMailedCode() {
        user(me, "Админ $id", admin = true)
        signInToSettings(); openPanel()
        createPin("1234")
        signOutOfPanel()
        // The reset code goes to the admin's mail, where lastCode reads it.
        tap("Я забыл PIN")
        waitFor("Код отправлен")
        field("Код из письма — 6 цифр").performTextInput(StubServer.lastCode(me)!!)
        field("Новый PIN").performTextInput("5678")
        field("Повторите новый PIN").performTextInput("5678")
        tap("Сменить PIN и выйти")
        waitFor("PIN изменён")
        signOutOfPanel()
        field("PIN").performTextInput("5678")
        tap("Войти")
        // The new PIN opens the session, so the reset took effect.
        waitFor("Выйти из панели")
    }

    @Test
    fun wrongPinIsRefusedWithTheServersMessage() {
        user(me, "Админ $id", admin = true)
        signInToSettings(); openPanel(); createPin("1234"); signOutOfPanel()
        field("PIN").performTextInput("4321")
        tap("Войти")
        // The server's refusal text is shown and the panel stays on its login form.
        waitFor("Неверный PIN администратора.")
        assertTrue(has("Вход в панель") && !has("Выйти из панели"))
    }

    @Test
    fun userWhoIsNotAnAdminGetsNoPanel() {
        user(me, "Обычный $id")
        signInToSettings()
        // Waiting for the name first means the settings screen has rendered before the entry's
        // absence is checked.
        waitFor("Обычный $id")
        assertFalse(has("Панель администратора"))
    }

    @Test
    fun overviewServerFiguresAndLiveLog() {
        user(me, "Админ $id", admin = true)
        signInToSettings(); openPanel(); createPin()
        // The overview figures load once the panel opens.
        waitFor("stats")
        assertTrue(has("users: ") && has("messages: "))
        tab("Сервер")
        waitFor("app_uptime_seconds:")
        assertTrue(has("cpu_percent:"))
        // The toggle beside the log's title turns the live log on; the panel's own request for
        // server figures then shows up in it with status 200.
        compose.onNode(isToggleable() and androidx.compose.ui.test.hasAnySibling(hasText("Журнал Eli"))).performScrollTo().performClick()
        waitFor("/api/admin/server -> 200")
    }

    @Test
    fun searchOpenBanUnbanChangeRoleAndDeleteUserEachAfterConfirmation() {
        user(me, "Админ $id", admin = true); user(peer, "Пётр $id")
        signInToSettings(); openPanel(); createPin("1234")
        tab("Пользователи")
        field("Найти пользователя").performTextInput("Пётр $id")
        tap("Искать")
        tap("Пётр $id")
        waitFor("Пользователь · $peer")
        // A ban asks for a reason; the role change and delete below each ask for the admin PIN
        // before confirming.
        tap("Заблокировать")
        field("Причина блокировки").performTextInput("спам")
        tap("Подтвердить")
        waitFor("Пользователь · Заблокирован")
        tap("Разблокировать"); tap("Подтвердить")
        waitFor("Пользователь · $peer")
        tap("Назначить администратором")
        field("PIN администратора").performTextInput("1234")
        tap("Подтвердить")
        waitFor("Администратор · $peer")
        tap("Удалить пользователя")
        field("PIN администратора").performTextInput("1234")
        tap("Подтвердить")
        // The search field still holds the name, so only non-field nodes are counted; none left
        // means the user vanished from the results.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Пётр $id") and !hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun diagnosticsTestsAndErrorReportsCleared() {
        user(me, "Админ $id", admin = true)
        // An incident carrying this test's id, so the errors tab can be searched for it.
        val incident = """{"id":"inc$id","failure_type":"http_server","status":500,"operation":"GET /probe-$id","exception":"сбой","occurred_at":${System.currentTimeMillis()}}"""
        // Posted straight over HTTP before the admin signs in, so it is already recorded when the
        // tab opens.
        OkHttpClient().newCall(Request.Builder().url("https://chat.example/api/client/errors").post(incident.toRequestBody()).build()).execute().use { assertTrue(it.isSuccessful) }
        signInToSettings(); openPanel(); createPin()
        tab("Тесты")
        tap("Запустить тесты")
        // Diagnostics get 60 s, as they run several checks including a speed test.
        waitFor("Диагностика завершена", 60_000)
        assertTrue(has("system") && has("network") && has("Мбит/с:"))
        tab("Ошибки")
        // The incident is listed by kind and operation.
        waitFor("HTTP · GET /probe-$id")
        tap("Очистить журнал"); tap("Да")
        // After clearing, the tab shows the empty-filter message.
        waitFor("Ошибок по выбранному фильтру нет")
    }

    @Test
    fun serviceMessageIsSentToUsers() {
        user(me, "Админ $id", admin = true); user(peer, "Пётр $id")
        signInToSettings(); openPanel(); createPin()
        tab("Сообщения")
        waitFor("Получателей: ")
        field("Сообщение").performTextInput("Плановые работы $id")
        tap("Отправить всем"); tap("Подтвердить")
        waitFor("Отправлено: ")
        // The refresh pulls the admin's chat list, where the broadcast must show as a chat's last
        // message.
        compose.activity.model.refresh()
        compose.waitUntil(15_000) { compose.activity.model.state.value.chats.any { it.data.optString("last_message_text").contains("Плановые работы $id") } }
    }

    @Test
    fun restartedServiceComesBackWithNewUptime() {
        user(me, "Админ $id", admin = true)
        signInToSettings(); openPanel(); createPin()
        tab("Сервер")
        waitFor("app_uptime_seconds:")
        // The app confirms a restart by the uptime dropping by more than two seconds; an earlier
        // test may have restarted the stand-in a moment ago, so its services have run a minute.
        synchronized(eli.stub.lock) { eli.stub.db.admin.started.replaceAll { _, at -> at - 60 } }
        tap("Перезапустить elichat"); tap("Да")
        waitFor("Eli перезапущен. Сервер снова доступен", 60_000)
        // An uptime under 10 s means the service really started again.
        compose.waitUntil(15_000) { uptime() < 10 }
    }

    @Test
    fun backupsCreateToDeviceAndServerFindReadySaveAndCancelRunning() {
        user(me, "Админ $id", admin = true)
        signInToSettings(); openPanel(); createPin()
        tab("Сервер")
        // Cancel a running copy.
        tap("Создать копию")
        // The cancel button appears while the copy is running.
        waitFor("Отменить копию")
        // The stand-in finishes a copy in about three seconds; this one is held back so it still runs when cancelled.
        synchronized(eli.stub.lock) { eli.stub.db.admin.backups.values.filter { it.optString("status") == "running" }.forEach { it.put("progress", -1000) } }
        tap("Отменить копию")
        waitFor("Копия отменена")
        // StubServer's own record confirms the cancellation, not just the message on screen.
        assertTrue(synchronized(eli.stub.lock) { eli.stub.db.admin.backups.values.any { it.optString("status") == "cancelled" } })
        // A copy to the device, saved into the file the picker returns.
        val resolver = shadowOf(compose.activity.contentResolver)
        val first = ByteArrayOutputStream(); val firstUri = Uri.parse("content://files.test/backup-$id.zip")
        resolver.registerOutputStream(firstUri, first)
        // Waits until no copy is running or being created, so the next tap starts a new one.
        compose.waitUntil(15_000) { !has("Отменить копию") && !has("Создаём…") }
        tap("Создать копию")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, firstUri)
        waitFor("Резервная копия сохранена", 30_000)
        // The saved archive's first entry is data.json.
        assertEquals("data.json", ZipInputStream(first.toByteArray().inputStream()).use { it.nextEntry?.name })
        // Ready copies found on the server, one saved again.
        tap("Проверить готовые копии")
        waitFor("Копия готова к сохранению")
        val second = ByteArrayOutputStream(); val secondUri = Uri.parse("content://files.test/again-$id.zip")
        resolver.registerOutputStream(secondUri, second)
        tap("Выбрать папку")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, secondUri)
        // Both the written bytes and the success message are required.
        compose.waitUntil(30_000) { second.size() > 0 && has("Резервная копия сохранена") }
        // A copy into a folder on the server.
        val folder = Files.createTempDirectory("eli-backups").toFile()
        tap("На сервер / другой диск")
        field("Папка на сервере").performTextInput(folder.path)
        tap("Создать копию")
        // The path is read back by this process, so the zip must appear in this local directory.
        waitFor("Сохранено: ${folder.path}", 30_000)
        assertTrue(folder.listFiles().orEmpty().any { it.name.endsWith(".zip") && it.length() > 0 })
    }

    @Test
    fun serverUpdateUploadedCheckedInstalledThenRolledBack() {
        user(me, "Админ $id", admin = true)
        val release = "r-$id"
        // A minimal update archive: release.json naming the release, plus one application file.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("release.json")); z.write("""{"release_id":"$release","notes":"Проверка"}""".toByteArray()); z.closeEntry()
                z.putNextEntry(ZipEntry("app/main.py")); z.write("print('eli')".toByteArray()); z.closeEntry()
            }
        }.toByteArray()
        val uri = Uri.parse("content://files.test/update-$id.zip")
        // The supplier returns a new stream on each open, so the app can read the archive more
        // than once.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { zip.inputStream() }
        signInToSettings(); openPanel(); createPin()
        tab("Обновления")
        waitFor("История и откат")
        tap("Выбрать локальное ZIP-обновление")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, uri)
        waitFor("Выбран архив:")
        tap("Проверить локальный ZIP")
        // Checking unpacks the archive and reports the release id from release.json.
        waitFor("Версия после распаковки: $release", 30_000)
        tap("Установить $release")
        tap("Установить")
        waitFor("Обновление установлено", 60_000)
        tap("Обновить")
        // After a refresh, the history lists the release as successful, which the rollback then
        // undoes.
        waitFor("$release · success")
        tap("Вернуть"); tap("Начать")
        waitFor("Откат завершён. Предыдущая версия сервера восстановлена.", 60_000)
    }
}
