/*
 * Drives the signed-in app end to end against StubServer. Each test creates users whose names
 * carry the random id, so rows left by other tests on the shared server never match. It seeds
 * contacts, groups or messages through StubServer, signs in through the UI, then acts through
 * Compose nodes or the activity's model. Checks read the model's state or the text on screen,
 * polling with 5- or 15-second timeouts. Tests that stop the server restart it in a finally block,
 * because it is started once per class and later tests need it running.
 */
package ru.fenbenex.nativeclient

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onParent
import androidx.compose.ui.geometry.Offset
import eli.stub.StubServer
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The signed-in shell: chat list, conversation, sending, replies and edits, contacts and the chat menu. */
class ChatTest : EliAppTest() {
    /**
     * Advances Robolectric's main looper by ms of virtual time and runs whatever falls due, so
     * navigation posted by back() settles before the chat is reopened.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Taps the row by its visible name, which must be unique on screen. It then waits until the
     * model reports the chat loaded (chatLoading false and chat set), so later steps see its
     * messages.
     */
    private fun openChatWith(name: String) { waitFor(name); compose.onNodeWithText(name).performClick(); compose.waitUntil(15_000) { !compose.activity.model.state.value.chatLoading && compose.activity.model.state.value.chat != null } }

    @Test
    fun chatListShowsUnreadAndLastMessageAndFilters() {
        user(me, "Ирина $id"); user(peer, "Пётр $id"); StubServer.makeContacts(me, peer)
        StubServer.createGroup(peer, "Группа $id", me)
        // Two peer messages: the list row should show only the later one, and the earlier one is
        // checked once the chat is open.
        StubServer.sendAs(peer, me, "первое"); StubServer.sendAs(peer, me, "последнее $id")
        signIn()
        waitFor("последнее $id")
        assertTrue(has("Пётр $id") && has("Группа $id"))
        // Takes the first node with this label, since onAllNodesWithText may find more than one.
        compose.onAllNodesWithText("Группы")[0].performClick()
        // The group filter hides the direct chat.
        compose.waitUntil(5_000) { !has("Пётр $id") }
        compose.onNodeWithText("Все").performClick()
        // Matching on the placeholder together with being editable finds the search field and not
        // a plain label.
        compose.onNode(hasSetTextAction() and hasText("Поиск")).performTextInput("Пётр")
        // Back on "Все", only the search filters: the group drops out and the person stays.
        compose.waitUntil(5_000) { !has("Группа $id") && has("Пётр $id") }
        openChatWith("Пётр $id")
        // The earlier message is in the history even though the list row showed only the last one.
        waitFor("первое")
    }

    @Test
    fun sentMessageReachesPeerAndPeerMessagesArriveLive() {
        user(me, "Анна $id"); user(peer, "Борис $id"); StubServer.makeContacts(me, peer)
        signIn(); openChatWith("Борис $id")
        compose.onNode(hasSetTextAction() and hasText("Сообщение…")).performTextInput("привет, $id")
        // Sends through the model on the UI thread instead of tapping a button.
        compose.runOnUiThread { compose.activity.model.send() }
        // Waits on the model's message JSON, matching its text field, rather than on the screen.
        compose.waitUntil(15_000) { compose.activity.model.state.value.messages.any { it.optString("text") == "привет, $id" } }
        StubServer.sendAs(peer, me, "ответ $id")
        waitFor("ответ $id")
        // A second socket signed in as the peer; its listener ignores everything and only pushes a
        // typing event.
        val socket = OkHttpClient().newWebSocket(Request.Builder().url("https://chat.example/ws").header("Cookie", login(peer)).build(), object : WebSocketListener() {})
        // The event targets me by StubServer id; with active true, the open chat should show the
        // typing label.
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
        // A long press opens the message menu.
        compose.onNodeWithText("вопрос $id").performTouchInput { longClick() }
        compose.onNodeWithText("Ответить").performClick()
        waitFor("Ответ:")
        compose.onNodeWithContentDescription("Отменить ответ").performClick()
        // Cancelling must clear reply in the model state, not just hide the banner.
        compose.waitUntil(5_000) { model.state.value.reply == null }
        // Sets the composer text straight through the model.
        model.draft("черновик $id")
        model.back(); idle(100)
        openChatWith("Глеб $id")
        // The draft is back after leaving and reopening the same chat.
        assertEquals("черновик $id", model.state.value.draft)
        // Editing an own message leaves the draft alone and changes the message for both sides.
        StubServer.sendAs(me, peer, "моё $id")
        waitFor("моё $id")
        compose.onNodeWithText("моё $id").performTouchInput { longClick() }
        compose.onNodeWithText("Редактировать").performClick()
        // Starting an edit sets editing and loads the message text into the draft.
        compose.waitUntil(5_000) { model.state.value.editing != null && model.state.value.draft == "моё $id" }
        // Both calls run in one UI-thread block, so send() sees the replaced draft.
        compose.runOnUiThread { model.draft("исправлено $id"); model.send() }
        compose.waitUntil(15_000) { state.editing == null && state.messages.any { it.optString("text") == "исправлено $id" } }
        // Checks the peer's side over the API: the last message in the peer's page of the chat
        // with me has the new text.
        assertEquals("исправлено $id", objects(api(peer, "/messages/page", """{"chat_with":"${StubServer.userId(me)}"}"""), "messages").last().optString("text"))
        // Once the edit is sent, the draft holds the text saved before the edit again.
        assertEquals("черновик $id", model.state.value.draft)
    }

    @Test
    fun olderHistoryLoadsAndTheArrowReturnsToTheLatest() {
        user(me, "Лев $id"); user(peer, "Мила $id"); StubServer.makeContacts(me, peer)
        (1..45).forEach { StubServer.sendAs(peer, me, "номер $it.") }
        // The trailing dot keeps substring matches exact: "номер 4" would also match "номер 45.",
        // but "номер 4." does not.
        signIn(); openChatWith("Мила $id"); waitFor("номер 45.")
        // The first page holds only the newest messages, so hasMore is set and the oldest is
        // absent.
        assertTrue(state.hasMore && state.messages.none { it.optString("text") == "номер 1." })
        // The message list is the node that supports scroll-to-node.
        val list = compose.onNode(hasScrollToNodeAction())
        // Reaching the top of the loaded page loads the older one.
        list.performScrollToIndex(0)
        compose.waitUntil(15_000) { state.messages.any { it.optString("text") == "номер 1." } }
        // Scrolling away from the newest message makes the arrow appear.
        list.performScrollToNode(hasText("номер 1."))
        compose.onNodeWithContentDescription("Дальше").performClick()
        // Passes only when the newest message exists and is displayed again, that is, after the
        // list returns to the bottom.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("номер 45.").fetchSemanticsNodes().isNotEmpty() && compose.onNodeWithText("номер 45.").isDisplayed() }
    }

    @Test
    fun findUserAndSendContactRequestThenAcceptIncoming() {
        user(me, "Дарья $id"); user(peer, "Егор $id")
        // The third user is no contact of mine, so their request comes in as incoming.
        val third = "third$id@eli.test"; user(third, "Жанна $id")
        signIn()
        compose.onNodeWithContentDescription("Добавить контакт").performClick()
        compose.onNode(hasSetTextAction() and hasText("Поиск пользователей")).performTextInput("Егор $id")
        // The search field also holds the typed name, so result rows are told apart by excluding
        // editable nodes.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Егор $id") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Егор $id") and !hasSetTextAction()).performClick()
        compose.waitUntil(15_000) { compose.activity.model.state.value.requests.any { it.optString("direction") == "outgoing" } }
        // The third user sends me a request over HTTP with their own session cookie; only the
        // status code is kept.
        val request = OkHttpClient().newCall(Request.Builder().url("https://chat.example/contacts/request").post("""{"user_id":"${StubServer.userId(me)}"}""".toRequestBody())
            .header("Cookie", login(third)).build()).execute().use { it.code }
        assertEquals(200, request)
        // A refresh pulls in the incoming request so its accept button appears.
        compose.activity.model.refresh()
        waitFor("Принять")
        compose.onNodeWithText("Принять").performClick()
        // Accepting adds a chat with the third user to the model's chats.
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
        // Clearing asks for confirmation first.
        compose.onNodeWithText("Да").performClick()
        compose.waitUntil(15_000) { !has("старое $id") }
        compose.onNodeWithContentDescription("Меню чата").performClick()
        // The item takes the tap beside its label as well.
        compose.onNodeWithText("Удалить чат").onParent().performTouchInput { click(centerRight - Offset(4f, 0f)) }
        compose.waitUntil(15_000) { compose.activity.model.state.value.chats.none { it.name == "Илья $id" } }
    }

    @Test
    fun failedActionShowsAnErrorThatCanBeClosed() {
        user(me, "Нина $id"); user(peer, "Олег $id"); StubServer.makeContacts(me, peer)
        signIn(); openChatWith("Олег $id")
        // With the server down, the mute call below fails; finally restarts the server for later
        // tests.
        StubServer.stop()
        try {
            compose.onNodeWithContentDescription("Меню чата").performClick()
            compose.onNodeWithText("Без звука").performClick()
            waitFor("Ошибка")
            compose.onNodeWithText("Закрыть").performClick()
            // Closing must empty the error in state as well as remove the text.
            until { state.error.isBlank() && !has("Ошибка") }
        } finally { StubServer.start() }
    }

    @Test
    fun syncProblemShowsWhileServerIsDownAndRetryClearsIt() {
        user(me, "Кира $id"); signIn()
        StubServer.stop()
        // A refresh while the server is down should bring up the connection banner.
        compose.activity.model.refresh()
        waitFor("Подключаемся")
        StubServer.start()
        // The retry runs only after the server is back, so it can succeed and remove the banner.
        compose.onNodeWithText("Повторить").performClick()
        compose.waitUntil(15_000) { !has("Подключаемся") }
    }
}
