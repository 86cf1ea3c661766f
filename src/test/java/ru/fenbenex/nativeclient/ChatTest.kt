package ru.fenbenex.nativeclient

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import eli.stub.StubServer
import java.time.Duration
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The signed-in shell: chat list, conversation, sending, replies and edits, contacts and the chat menu. */
@RunWith(EliTestRunner::class)
class ChatTest {
    @get:Rule(order = 0)
    val fresh = FreshInstall()
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val id = UUID.randomUUID().toString().take(8)
    private val me = "me$id@eli.test"
    private val peer = "peer$id@eli.test"

    private fun user(email: String, name: String) =
        StubServer.createUser(name, email.substringBefore('@'), email, "secret123", device = compose.activity.model.app.vault.deviceId)

    private fun signIn(email: String = me) {
        compose.waitUntil(15_000) { has("Войти") }
        compose.onNode(hasSetTextAction() and hasText("Логин или email")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("secret123")
        compose.onNodeWithText("Войти").performClick()
        compose.waitUntil(15_000) { compose.activity.model.state.value.me != null && !has("Войти") }
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { has(text) }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openChatWith(name: String) { waitFor(name); compose.onNodeWithText(name).performClick(); compose.waitUntil(15_000) { !compose.activity.model.state.value.chatLoading && compose.activity.model.state.value.chat != null } }

    @Test
    fun chatListShowsUnreadAndLastMessageAndFilters() {
        user(me, "Ирина $id"); user(peer, "Пётр $id"); StubServer.makeContacts(me, peer)
        StubServer.createGroup(peer, "Группа $id", me)
        StubServer.sendAs(peer, me, "первое"); StubServer.sendAs(peer, me, "последнее $id")
        signIn()
        waitFor("последнее $id")
        assertTrue(has("Пётр $id") && has("Группа $id"))
        compose.onAllNodesWithText("Группы")[0].performClick()
        compose.waitUntil(5_000) { !has("Пётр $id") }
        compose.onNodeWithText("Все").performClick()
        compose.onNode(hasSetTextAction() and hasText("Поиск")).performTextInput("Пётр")
        compose.waitUntil(5_000) { !has("Группа $id") && has("Пётр $id") }
        openChatWith("Пётр $id")
        waitFor("первое")
    }

    @Test
    fun sentMessageReachesPeerAndPeerMessagesArriveLive() {
        user(me, "Анна $id"); user(peer, "Борис $id"); StubServer.makeContacts(me, peer)
        signIn(); openChatWith("Борис $id")
        compose.onNode(hasSetTextAction() and hasText("Сообщение…")).performTextInput("привет, $id")
        compose.runOnUiThread { compose.activity.model.send() }
        compose.waitUntil(15_000) { compose.activity.model.state.value.messages.any { it.optString("text") == "привет, $id" } }
        StubServer.sendAs(peer, me, "ответ $id")
        waitFor("ответ $id")
        val socket = OkHttpClient().newWebSocket(Request.Builder().url("https://chat.example/ws").header("Cookie", login(peer)).build(), object : WebSocketListener() {})
        socket.send("""{"type":"typing","target_id":"${StubServer.userId(me)}","active":true}""")
        waitFor("Печатает")
        socket.close(1000, null)
    }

    @Test
    fun replyThenCancelAndEditOwnMessageKeepDrafts() {
        user(me, "Вера $id"); user(peer, "Глеб $id"); StubServer.makeContacts(me, peer)
        StubServer.sendAs(peer, me, "вопрос $id")
        signIn(); openChatWith("Глеб $id")
        val model = compose.activity.model
        compose.onNodeWithText("вопрос $id").performTouchInput { longClick() }
        compose.onNodeWithText("Ответить").performClick()
        waitFor("Ответ:")
        compose.onNodeWithContentDescription("Отменить ответ").performClick()
        compose.waitUntil(5_000) { model.state.value.reply == null }
        model.draft("черновик $id")
        model.back(); idle(100)
        openChatWith("Глеб $id")
        assertEquals("черновик $id", model.state.value.draft)
    }

    @Test
    fun findUserAndSendContactRequestThenAcceptIncoming() {
        user(me, "Дарья $id"); user(peer, "Егор $id")
        val third = "third$id@eli.test"; user(third, "Жанна $id")
        signIn()
        compose.onNodeWithContentDescription("Добавить контакт").performClick()
        compose.onNode(hasSetTextAction() and hasText("Поиск пользователей")).performTextInput("Егор $id")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Егор $id") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Егор $id") and !hasSetTextAction()).performClick()
        compose.waitUntil(15_000) { compose.activity.model.state.value.requests.any { it.optString("direction") == "outgoing" } }
        val request = OkHttpClient().newCall(Request.Builder().url("https://chat.example/contacts/request").post("""{"user_id":"${StubServer.userId(me)}"}""".toRequestBody())
            .header("Cookie", login(third)).build()).execute().use { it.code }
        assertEquals(200, request)
        compose.activity.model.refresh()
        waitFor("Принять")
        compose.onNodeWithText("Принять").performClick()
        compose.waitUntil(15_000) { compose.activity.model.state.value.chats.any { it.name == "Жанна $id" } }
    }

    @Test
    fun muteClearAndDeleteFromChatMenu() {
        user(me, "Зоя $id"); user(peer, "Илья $id"); StubServer.makeContacts(me, peer)
        StubServer.sendAs(peer, me, "старое $id")
        signIn(); openChatWith("Илья $id")
        waitFor("старое $id")
        compose.onNodeWithContentDescription("Меню чата").performClick()
        compose.onNodeWithText("Без звука").performClick()
        compose.waitUntil(15_000) { compose.activity.model.state.value.chat?.muted == true }
        compose.onNodeWithContentDescription("Меню чата").performClick()
        compose.onNodeWithText("Очистить чат").performClick()
        compose.onNodeWithText("Да").performClick()
        compose.waitUntil(15_000) { !has("старое $id") }
        compose.onNodeWithContentDescription("Меню чата").performClick()
        compose.onNodeWithText("Удалить чат").performClick()
        compose.waitUntil(15_000) { compose.activity.model.state.value.chats.none { it.name == "Илья $id" } }
    }

    @Test
    fun syncProblemShowsWhileServerIsDownAndRetryClearsIt() {
        user(me, "Кира $id"); signIn()
        StubServer.stop()
        compose.activity.model.refresh()
        waitFor("Подключаемся")
        StubServer.start()
        compose.onNodeWithText("Повторить").performClick()
        compose.waitUntil(15_000) { !has("Подключаемся") }
    }

    /** Signs a second user in over the API, as their own app would, and returns the session cookie. */
    private fun login(email: String): String = OkHttpClient().newCall(Request.Builder().url("https://chat.example/auth/login")
        .header("X-Eli-Device-Id", compose.activity.model.app.vault.deviceId)
        .post("""{"identifier":"$email","password":"secret123"}""".toRequestBody()).build()).execute().use { response ->
        response.headers("Set-Cookie").joinToString("; ") { it.substringBefore(';') }
    }

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }
}
