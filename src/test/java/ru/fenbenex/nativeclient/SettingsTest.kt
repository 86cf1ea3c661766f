/*
 * Runs the app's contact, group, profile, settings and security screens under Robolectric against
 * StubServer. Each test seeds accounts, contacts or groups on the stub, then clicks and types by
 * visible Russian labels and content descriptions. It then waits on the model's state or checks
 * the stub's records. The small helpers at the top find nodes and scroll to them, so the tests
 * read as a list of user actions. For a photo or wallpaper, `pick` must follow the click that
 * opens the document picker, and `crop` must follow `pick`.
 */
package ru.fenbenex.nativeclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import eli.stub.StubServer
import eli.stub.addPasskey
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Contacts, groups, profile, settings and security, each job run from the start through the app's screens. */
class SettingsTest : EliAppTest() {
    /**
     * A third login, built from `id` in the same way as the display names the tests seed.
     */
    private val third = "third$id@eli.test"

    /**
     * Counts the matching nodes without asserting, so it gives 0 when the text is absent instead
     * of failing.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * performScrollTo throws for a node with no scrollable parent; runCatching swallows that, so
     * the click or typing that follows still runs on nodes outside scroll containers.
     */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }
    private fun click(text: String) = compose.onNodeWithText(text).scrolled().performClick()
    /**
     * The field is found by an editable node whose texts include the label. It is cleared first,
     * so the new text replaces any value the field already held.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).scrolled().run { performTextClearance(); performTextInput(text) }
    private fun tab(label: String) = compose.onNodeWithContentDescription(label).performClick()
    /**
     * Both lookups assert a single match, so the chat menu and the item text must each be unique
     * on screen.
     */
    private fun menu(item: String) { compose.onNodeWithContentDescription("Меню чата").performClick(); compose.onNodeWithText(item).performClick() }
    /**
     * Returns only once the model has finished loading and a chat is open, so later steps can read
     * `state.chat`.
     */
    private fun openChatWith(name: String) { waitFor(name); compose.onNodeWithText(name).performClick(); until { !state.chatLoading && state.chat != null } }
    private fun chat(name: String) = state.chats.firstOrNull { it.name == name }
    /**
     * The `id` values of the chat's "members" array as a set; gives an empty set when the chat or
     * its data is missing.
     */
    private fun members(name: String) = chat(name)?.data?.objects("members")?.map { it.optString("id") }.orEmpty().toSet()

    /** A small PNG in the app's cache, as a picker would hand it over. */
    private fun image(): File = File(compose.activity.cacheDir, "pick-$id-${System.nanoTime()}.png").apply {
        // A 64×48 RGB image with one pixel coloured. The name uses `id` and nanoTime, so each call
        // writes a new file.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 3, 0xFF8800) }, "png", this)
    }

    /** Frames the picked image in AvatarCrop and saves it, once the image is loaded. */
    private fun crop() {
        // Waits until every "Сохранить" node is enabled and the crop title is shown. With two such
        // nodes, one of them still disabled, 1 ≠ 2 and the wait goes on.
        until { compose.onAllNodes(hasText("Сохранить") and isEnabled()).fetchSemanticsNodes().size == count("Сохранить") && has("Настройте аватар") }
        // The dialog is taller than the test screen, so the button is pressed through its action.
        compose.onAllNodesWithText("Сохранить").onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Answers the document picker the app opened with this file. */
    private fun pick(file: File) {
        val activity = shadowOf(compose.activity)
        // Waits until the app has launched an activity for a result, which here is the picker.
        until { activity.peekNextStartedActivityForResult() != null }
        // Reading this consumes the recorded start, so a later `pick` waits for a new launch.
        val started = activity.nextStartedActivityForResult
        // Delivers RESULT_OK with the file's Uri to the activity on the UI thread, as a picker's
        // reply would.
        compose.runOnUiThread { activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun contactInfoRenamesContactAndSharesTheCardIntoAnotherChat() {
        user(me, "Лев $id"); user(peer, "Мария $id"); user(third, "Нина $id")
        // Peer and third are both my contacts but not each other's, so the share dialog can offer
        // Нина's chat.
        StubServer.makeContacts(me, peer); StubServer.makeContacts(me, third)
        signIn(); openChatWith("Мария $id")
        menu("Информация контакта")
        type("Имя контакта", "Маша $id")
        click("Сохранить имя")
        // The new name has reached the chat list before the refresh below.
        until { chat("Маша $id") != null }
        // A refresh rebuilds the chats from the heartbeat; the name stays in the list and the chat title.
        val renamed = state.chat; model.refresh(); until { state.chat !== renamed }
        assertEquals("Маша $id", state.chat!!.name); assertTrue(chat("Маша $id") != null)
        click("Поделиться контактом")
        waitFor("Отправить контакт")
        compose.onNodeWithText("Нина $id").performClick()
        // The share dialog closes once a chat is picked.
        until { !has("Отправить контакт") }
        // Reads the conversation with me as `third` through the stub API.
        val page = api(third, "/messages/page", """{"chat_with":"${StubServer.userId(me)}","limit":30}""")
        // `single()` fails unless exactly one message carries a contact card.
        val card = page.objects("messages").mapNotNull { it.optJSONObject("contact") }.single()
        assertEquals(StubServer.userId(peer), card.optString("id"))
    }

    @Test
    fun myContactQrShowsAndAContactQrLinkAddsTheContact() {
        user(me, "Олег $id"); user(peer, "Полина $id")
        signIn(); tab("Профиль")
        // Waits up to 15 s for my own profile QR image.
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("QR-код моего профиля")).fetchSemanticsNodes().isNotEmpty() }
        // The peer's QR link, made by the stub.
        val link = api(peer, "/contacts/qr/create", "{}").getString("url")
        // A link of another site is refused before anything is sent.
        type("Ссылка из QR-кода контакта", link.replace("messenger.example", "evil.example"))
        click("Добавить контакт")
        waitFor("Это не QR-код контакта Eli")
        type("Ссылка из QR-кода контакта", link)
        click("Добавить контакт")
        // A valid link both adds the chat and shows a confirmation.
        until { chat("Полина $id") != null && has("Контакт добавлен: Полина $id") }
    }

    @Test
    fun newGroupWithChosenContactsIsCreatedWithTheirUserIds() {
        user(me, "Рита $id"); user(peer, "Семён $id"); user(third, "Тома $id")
        StubServer.makeContacts(me, peer); StubServer.makeContacts(me, third)
        signIn()
        // Both contact chats must be loaded before the new-group page opens, so the page can list
        // them.
        until { state.chats.count { it.name == "Семён $id" || it.name == "Тома $id" } == 2 }
        compose.onNodeWithContentDescription("Новая группа").performClick()
        type("Название группы", "Клуб $id")
        // The chat list behind the page lists them too.
        compose.onAllNodesWithText("Семён $id").onLast().performClick()
        compose.onAllNodesWithText("Тома $id").onLast().performClick()
        click("Создать группу")
        until { state.chat?.name == "Клуб $id" }
        assertTrue(state.chat!!.group)
        // The group's members are the creator plus both chosen contacts.
        until { members("Клуб $id") == setOf(StubServer.userId(me), StubServer.userId(peer), StubServer.userId(third)) }
    }

    @Test
    fun groupToolsRenameChangePhotoAddRemoveMembersDeleteAndLeave() {
        user(me, "Ульяна $id"); user(peer, "Фёдор $id"); user(third, "Харитон $id")
        StubServer.makeContacts(me, peer); StubServer.makeContacts(me, third)
        StubServer.createGroup(me, "Моя $id", peer); StubServer.createGroup(peer, "Чужая $id", me)
        signIn(); openChatWith("Моя $id")
        menu("Управление группой")
        type("Название группы", "Наша $id")
        click("Сохранить")
        until { chat("Наша $id") != null }
        // The photo button opens the picker; the picked image then goes through the crop dialog
        // before the avatar is saved.
        click("Фото"); pick(image()); crop()
        until { chat("Наша $id")?.data?.optString("avatar").orEmpty().isNotBlank() }
        click("Добавить участников")
        waitFor("Харитон $id")
        // Ticks the toggle in the same row as Харитон in the add-members list.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Харитон $id"))).performClick()
        compose.onNodeWithText("Добавить").performClick()
        until { StubServer.userId(third) in members("Наша $id") }
        // Members are listed in joining order, so the first remove button is the one of the first member after me.
        compose.onAllNodesWithText("Удалить").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("Да").performClick()
        until { StubServer.userId(peer) !in members("Наша $id") }
        click("Удалить группу"); compose.onNodeWithText("Да").performClick()
        // Deleting the group also closes the open chat.
        until { chat("Наша $id") == null && state.chat == null }
        openChatWith("Чужая $id")
        menu("Управление группой")
        click("Покинуть группу"); compose.onNodeWithText("Да").performClick()
        until { chat("Чужая $id") == null && state.chat == null }
    }

    @Test
    fun settingsSwitchThemeAndWritingAssistKeepWallpapersShowProtectionAndCheckUpdates() {
        user(me, "Цветана $id"); user(peer, "Чеслав $id"); StubServer.makeContacts(me, peer)
        signIn(); tab("Настройки")
        waitFor("Переписка защищена при передаче")
        // Each theme button is checked through the app's flag, not through what the screen shows.
        click("Светлая"); until { !model.app.darkTheme.value }
        click("Тёмная"); until { model.app.darkTheme.value }
        click("Помощник письма"); until { model.app.writingAssist.value }
        // A picked wallpaper becomes the dark theme's one; importing the profile's wallpapers then adds no copy of it.
        click("Добавить фон"); pick(image())
        // The picked image is stored under the "oled" key of my profile's wallpapers.
        until { state.me!!.optJSONObject("wallpapers")?.optString("oled").orEmpty().isNotBlank() }
        // Advances the paused main looper by two seconds, so work scheduled within that time runs
        // before the label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("Сохранённые обои · 1/4")
        // One set on another device is imported.
        val response = OkHttpClient().newCall(Request.Builder().url("https://chat.example/profile/wallpaper").header("Cookie", login(me))
            .header("X-Wallpaper-Theme", "light").post(image().readBytes().toRequestBody("image/png".toMediaType())).build()).execute().use { it.code }
        assertEquals(200, response)
        // The app sees the upload only after a refresh.
        model.refresh()
        waitFor("Сохранённые обои · 2/4")
        // Removes the first saved wallpaper, leaving the one uploaded from outside.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Удалить фон")).onFirst().performScrollTo().performClick()
        waitFor("Сохранённые обои · 1/4")
        // The one left (the other device's) is applied to the dark theme, then the dark theme's wallpaper is removed.
        val dark = { state.me!!.optJSONObject("wallpapers")!!.optString("oled") }
        val before = dark()
        compose.onNode(androidx.compose.ui.test.hasContentDescription("Выбрать фон")).performScrollTo().performClick()
        until { dark() != before }
        click("Убрать фон"); compose.onNodeWithText("Да").performClick()
        until { dark().isBlank() }
        click("О мессенджере")
        waitFor("Eli 1.0.33")
        compose.onNodeWithText("Проверить обновления").performClick()
        // Either the up-to-date message or an update error ends the wait.
        until { has("У вас последняя версия") || model.app.updates.state.value.error.isNotBlank() }
        compose.onNodeWithContentDescription("Назад").performClick()
        // With the assist on, the composer's bar offers a correction of the draft.
        tab("Чаты"); openChatWith("Чеслав $id")
        compose.onNode(hasSetTextAction() and hasText("Сообщение…")).performTextInput("Привет как дела")
        // With the assist on, typing the draft makes the bar offer a comma fix; clicking it
        // rewrites `state.draft`.
        waitFor("Запятая → ,")
        compose.onNodeWithText("Запятая → ,").performClick()
        until { state.draft == "Привет, как дела" }
    }

    @Test
    fun profileEditsNameAboutAndPhoto() {
        user(me, "Шура $id"); signIn(); tab("Профиль")
        type("Имя", "Александра $id")
        type("О себе", "Люблю чай")
        click("Сохранить профиль")
        // Waits until both name and about are stored in my profile.
        until { state.me!!.optString("name") == "Александра $id" && state.me!!.optString("about") == "Люблю чай" }
        click("Сменить фото"); pick(image()); crop()
        until { state.me!!.optString("avatar").isNotBlank() }
    }

    @Test
    fun securityEndsSessionsRemovesPasskeyAndApprovesQrSignIn() {
        // Each `login(me)` opens another session on the stub. With the app's own, these two are
        // what show "Завершить сеанс" below.
        user(me, "Эмма $id"); login(me); login(me)
        addPasskey(me, "Ноутбук $id"); addPasskey(me, "Телефон $id")
        signIn(); tab("Настройки")
        click("Устройства и вход")
        until { count("Завершить сеанс") == 2 }
        // Ends the first listed session and confirms, leaving one.
        compose.onAllNodesWithText("Завершить сеанс").onFirst().performScrollTo().performClick(); compose.onNodeWithText("Да").performClick()
        until { count("Завершить сеанс") == 1 }
        // Ending the other sessions removes the last end button and shows a confirmation.
        click("Завершить другие сеансы"); compose.onNodeWithText("Да").performClick()
        until { count("Завершить сеанс") == 0 && has("Другие сеансы завершены") }
        // The first remove button belongs to the key added first, as the next wait checks.
        compose.onAllNodesWithText("Удалить ключ").onFirst().performScrollTo().performClick(); compose.onNodeWithText("Да").performClick()
        until { !has("Ноутбук $id") && has("Телефон $id") }
        // A QR sign-in token created on the stub.
        val token = StubServer.loginQr()
        // A link on another host is refused before approval is offered.
        type("Ссылка из QR-кода входа", "https://evil.example/?eli_qr=$token")
        click("Проверить ссылку")
        waitFor("Это не QR-код входа Eli")
        type("Ссылка из QR-кода входа", "https://messenger.example/?eli_qr=$token")
        click("Проверить ссылку")
        compose.onNodeWithContentDescription("Подтвердить вход").performScrollTo().performClick()
        // The stub records me as the one who approved the token.
        until { StubServer.loginQrApprovedBy(token) == StubServer.userId(me) && has("Вход подтверждён") }
    }

    @Test
    fun accountActionsLockLogOutAndDeleteTheAccount() {
        // The account has a PIN and is bound to the app's vault deviceId.
        StubServer.createUser("Юлия $id", "me$id", me, "secret123", pin = "2468", device = model.app.vault.deviceId)
        // Waits for the PIN screen, enters the PIN and waits until signed in with the PIN screen
        // gone.
        val unlock = {
            until { state.pin && has("Введите PIN-код") }
            compose.onNode(hasSetTextAction() and hasText("PIN")).performTextInput("2468")
            compose.onNodeWithText("Разблокировать").performClick()
            until { state.me != null && !state.pin }
        }
        // Expects the login and password to be typed already; presses Войти, unlocks and opens
        // settings.
        val signInWithPin = { compose.onNodeWithText("Войти").performClick(); unlock(); tab("Настройки") }
        compose.waitUntil(15_000) { has("Войти") }
        compose.onNode(hasSetTextAction() and hasText("Логин или email")).performTextInput(me)
        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("secret123")
        signInWithPin()
        // Locking at once brings back the PIN screen, which `unlock` then answers.
        click("Заблокировать сейчас")
        unlock()
        tab("Настройки"); click("Выйти")
        until { state.me == null && has("Войти") }
        compose.onNode(hasSetTextAction() and hasText("Логин или email")).performTextInput(me)
        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("secret123")
        signInWithPin()
        click("Удалить аккаунт"); compose.onNodeWithText("Да").performClick()
        until { state.me == null && has("Войти") }
        // After deletion the stub no longer knows my login, so `userId` throws.
        assertFalse(runCatching { StubServer.userId(me) }.isSuccess)
    }
}
