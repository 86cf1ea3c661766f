/*
 * Drives the signed-in app through Compose UI tests of the message long-press menu, with
 * StubServer as the backend. Each test seeds users, contacts and messages inside pair's before
 * hook, so they exist before sign-in. It then opens a chat by tapping its row and acts through the
 * menu. Outcomes are checked on screen, in the clipboard, in model.state, or in what another
 * user's API returns. Small helpers wrap node lookup: press long-clicks, click scrolls and then
 * taps, confirm picks a dialog button, and texts reads a chat as another user sees it.
 */
package ru.fenbenex.nativeclient

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import eli.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The message menu and what hangs off it: copy, reactions, pins, delete, selection, forwarding, Favourites, search in a chat. */
class MessageActionsTest : EliAppTest() {
    /** Me and a contact, each with a name; returns after signing me in. */
    private fun pair(myName: String, peerName: String, before: () -> Unit = {}) {
        // The before hook runs once the contacts exist but before signIn, so anything it sends or
        // creates is already on the server when the chat list first loads.
        user(me, myName); user(peer, peerName); StubServer.makeContacts(me, peer); before()
        signIn()
    }

    /** A message's own bubble is displayed (its text comes first; a reply's quote leads with the author). */
    private fun shown(text: String) = compose.onAllNodes(SemanticsMatcher(text) { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == text }).let { all -> (0 until all.fetchSemanticsNodes().size).any { all[it].isDisplayed() } }
    /**
     * This is a substring match limited to nodes inside a dialog, so the chat behind a search or
     * media page is ignored; for example, inPage("шум") is true if a dialog node reads "шум 3".
     */
    private fun inPage(text: String) = compose.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits about 1.5 s in all (10 × 150 ms), letting Compose go idle after each pause, so late
     * paging or refresh results land before the next assertion.
     */
    private fun settle() = repeat(10) { Thread.sleep(150); compose.waitForIdle() }
    /**
     * The scroll is attempted and its failure ignored, since a node outside a scrollable container
     * has no scroll-to action; the tap happens either way.
     */
    private fun click(text: String) { waitFor(text); compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }
    /**
     * A long press on a message is what opens its menu in every test below.
     */
    private fun press(text: String) { waitFor(text); compose.onNodeWithText(text).performTouchInput { longClick() } }
    /** Taps the chat's row near its top (the bottom navigation covers the lower rows) until it opens. */
    private fun open(name: String) = compose.waitUntil(30_000) {
        // Taps only while no chat is open, so a retry never taps into the open chat. runCatching
        // absorbs a tap on a row that disappeared between has and the touch.
        if (model.state.value.chat == null && has(name)) runCatching { compose.onNodeWithText(name).performTouchInput { click(percentOffset(0.5f, 0.1f)) } }
        // Done only when loading has finished and the open chat carries this name, so a chat that
        // was already open does not count.
        !model.state.value.chatLoading && model.state.value.chat?.name == name
    }
    /**
     * A null clip text becomes the string "null" through Kotlin's toString, so an empty clipboard
     * fails the comparison instead of throwing.
     */
    private fun clip() = compose.activity.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()
    /** The dialog's button, not the menu entry of the same name behind it. */
    private fun confirm(label: String, question: String) = compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(hasAnyDescendant(hasText(question)))).performClick()

    /** A request as the given user's own app would make it. */
    private fun api(email: String, path: String, body: JSONObject) = api(email, path, body.toString())
    /**
     * Loads the chat page as the given user and keeps each message's text in the order the server
     * returns; with is the selector, such as chat_with or group_id.
     */
    private fun texts(email: String, with: Pair<String, String>) = objects(api(email, "/messages/page", json(with)), "messages").map { it.optString("text") }

    @Test
    fun copiesTextAndLink() {
        // Filled in by the before hook, which runs inside pair, so it holds the sent message's id
        // before the link is checked.
        var mid = ""
        pair("Аня $id", "Боря $id") { mid = StubServer.sendAs(peer, me, "копия $id") }
        open("Боря $id")
        press("копия $id"); click("Скопировать")
        assertEquals("копия $id", clip())
        // The first menu must close first; otherwise the second long press and click could reach
        // the entries of the old menu.
        compose.waitUntil(5_000) { !has("Скопировать ссылку") }
        press("копия $id"); click("Скопировать ссылку")
        assertEquals("eli://message/$mid", clip())
    }

    @Test
    fun reactionShowsOnBothSidesWithWhoReacted() {
        pair("Вера $id", "Гоша $id") { StubServer.sendAs(peer, me, "реакция $id") }
        open("Гоша $id")
        press("реакция $id"); click("👍")
        // The chip shows the emoji with its count, which is 1 after my single reaction.
        waitFor("👍 1")
        val seenByPeer = objects(api(peer, "/messages/page", json("chat_with" to StubServer.userId(me))), "messages").single()
        assertEquals(1, seenByPeer.getJSONObject("reactions").optInt("👍"))
        // Tapping the chip opens a list of who reacted, and my own name must appear there.
        click("👍 1")
        waitFor("Реакции"); waitFor("Вера $id")
    }

    @Test
    fun replyQuoteAndPinnedBarJumpToTheMessageAndUnpin() {
        var first = ""
        pair("Даша $id", "Егор $id") {
            first = StubServer.sendAs(peer, me, "альфа $id")
            // The 35 filler messages come between альфа and бета, so when the chat opens, альфа is
            // not among the loaded messages.
            repeat(35) { StubServer.sendAs(peer, me, "шум $it") }
            // Sent through the API with reply_to so that бета quotes альфа; the quote is what the
            // test taps next.
            api(peer, "/send_message", json("recipient_id" to StubServer.userId(me), "text" to "бета $id", "reply_to" to first))
        }
        open("Егор $id")
        waitFor("бета $id")
        click("альфа $id") // the quote; the message itself is not loaded yet
        // The jump counts as done when альфа is on screen and бета, the latest message, has
        // scrolled away.
        compose.waitUntil(15_000) { shown("альфа $id") && !shown("бета $id") }
        // A refresh while older history is read keeps it in view.
        model.refresh(); settle()
        assertTrue(shown("альфа $id"))
        press("альфа $id"); click("Закрепить")
        waitFor("📌 альфа $id")
        // The button described as Дальше takes the list back to the latest messages, where бета
        // becomes visible again.
        compose.onNodeWithContentDescription("Дальше").performClick()
        compose.waitUntil(15_000) { shown("бета $id") }
        // The jump is over: back at the latest messages, the list does not page back to it.
        settle()
        // After the pause, альфа must still be off screen, showing that the list stayed at the
        // end.
        assertFalse(shown("альфа $id"))
        // Tapping the pinned bar jumps to the pinned message, just as the quote did.
        click("📌 альфа $id")
        compose.waitUntil(15_000) { shown("альфа $id") && !shown("бета $id") }
        press("альфа $id"); click("Открепить")
        // After unpinning, no node with the pin sign remains, so the bar is gone.
        compose.waitUntil(15_000) { !has("📌") }
    }

    @Test
    fun deletesOwnMessageAfterConfirmationButOffersNoDeleteForOthers() {
        pair("Женя $id", "Зина $id") { StubServer.sendAs(peer, me, "чужое $id"); StubServer.sendAs(me, peer, "своё $id") }
        open("Зина $id")
        press("чужое $id"); waitFor("Скопировать")
        // The menu of the peer's message is open at this point, yet it has no Удалить entry.
        assertFalse(has("Удалить"))
        click("Скопировать")
        // Wait for the menu to close before long-pressing the next message.
        compose.waitUntil(5_000) { !has("Скопировать") }
        press("своё $id"); click("Удалить")
        waitFor("Удалить сообщение?")
        // confirm is used instead of click because the menu's own Удалить entry is still in the
        // tree behind the dialog.
        confirm("Удалить", "Удалить сообщение?")
        compose.waitUntil(15_000) { !has("своё $id") }
        // The peer's view now lists only the other message, so the deletion reached the server for
        // both sides.
        assertEquals(listOf("чужое $id"), texts(peer, "chat_with" to StubServer.userId(me)))
    }

    @Test
    fun selectsSeveralThenForwardsThemAndDeletesThem() {
        // The address is built from id, so each run creates its own third user.
        val third = "third$id@eli.test"
        pair("Ира $id", "Кира $id") {
            user(third, "Лара $id"); StubServer.makeContacts(me, third)
            StubServer.sendAs(me, peer, "раз $id"); StubServer.sendAs(me, peer, "два $id")
        }
        open("Кира $id")
        // The long press and Выбрать enter selection with раз, a plain tap adds два, and the
        // counter must read 2.
        fun select() { press("раз $id"); click("Выбрать"); click("два $id"); waitFor("Выбрано: 2") }
        select()
        compose.onNodeWithContentDescription("Переслать выбранные").performClick()
        click("Лара $id")
        // The hasClickAction condition restricts the tap to a clickable Переслать node.
        compose.onNode(hasText("Переслать") and hasClickAction()).performClick()
        // Forwarding ends selection mode, so the counter disappears.
        compose.waitUntil(15_000) { !has("Выбрано") }
        // The third user receives both messages from me, in the order they were sent.
        assertEquals(listOf("раз $id", "два $id"), texts(third, "chat_with" to StubServer.userId(me)))
        // Selection is started again because forwarding cleared it.
        select()
        compose.onNodeWithContentDescription("Удалить выбранные").performClick()
        confirm("Удалить", "Удалить выбранные сообщения?")
        compose.waitUntil(15_000) { !has("раз $id") && !has("два $id") }
    }

    @Test
    fun forwardsOneMessageToSeveralChats() {
        val third = "third$id@eli.test"
        var group = ""
        pair("Маша $id", "Нина $id") {
            user(third, "Оля $id"); StubServer.makeContacts(me, third)
            group = StubServer.createGroup(me, "Группа $id", peer)
            StubServer.sendAs(peer, me, "новость $id")
        }
        open("Нина $id")
        press("новость $id"); click("Переслать")
        click("Оля $id")
        // The search is typed after Оля was chosen; the button reading Переслать (2) afterwards
        // shows the earlier pick survived the filter.
        compose.onNode(hasSetTextAction() and hasText("Поиск")).performTextInput("Группа") // the search keeps the choice made
        click("Группа $id")
        // The button label carries the number of chosen chats, here Оля and the group.
        click("Переслать (2)")
        compose.waitUntil(15_000) { !has("Переслать (2)") }
        assertEquals(listOf("новость $id"), texts(third, "chat_with" to StubServer.userId(me)))
        // The group is read as peer, a member, and it holds the forwarded text once.
        assertEquals(listOf("новость $id"), texts(peer, "group_id" to group))
    }

    @Test
    fun savesToFavouritesMovesToCategoryAndFilters() {
        pair("Поля $id", "Рома $id") { StubServer.sendAs(peer, me, "заметка $id") }
        open("Рома $id")
        press("заметка $id"); click("В Избранное")
        // Going back to the chat list lets open find the Избранное row.
        compose.onNodeWithContentDescription("Назад").performClick()
        open("Избранное")
        waitFor("заметка $id")
        for (name in listOf("Работа", "Дом")) {
            // Each category is made through ＋ and the Название field, then awaited by its chip
            // before the next one.
            click("＋"); compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput(name); click("Сохранить"); waitFor(name)
        }
        press("заметка $id"); click("Переместить в...")
        // This is the Работа entry of the move dialog, found by an ancestor that also shows Без
        // категории, not the filter chip of the same name.
        compose.onNode(hasText("Работа") and hasAnyAncestor(hasAnyDescendant(hasText("Без категории")))).performClick()
        // With Без категории gone the dialog has closed, and the note is still listed.
        compose.waitUntil(15_000) { !has("Без категории") && has("заметка $id") }
        click("Дом")
        // Choosing Дом sets a non-blank favoriteCategory; once loading ends, the note is filtered
        // out.
        compose.waitUntil(15_000) { model.state.value.favoriteCategory.isNotBlank() && !model.state.value.chatLoading && !has("заметка $id") }
        click("Работа")
        waitFor("заметка $id")
    }

    @Test
    fun favouriteCategoriesAreRenamedRecolouredReorderedAndDeleted() {
        pair("Света $id", "Тима $id")
        open("Избранное")
        for (name in listOf("Один", "Два")) {
            click("＋"); compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput(name); click("Сохранить"); waitFor(name)
        }
        // Each category becomes a pair of name and hue, kept in the order state holds them.
        fun categories() = model.state.value.favoriteCategories.map { it.optString("name") to it.optDouble("hue") }
        // Waits until state's selected category id belongs to the tapped name, so ✎ is pressed
        // only after the selection has landed.
        fun select(name: String) { click(name); compose.waitUntil(5_000) { model.state.value.favoriteCategories.any { it.optString("name") == name && it.optString("id") == model.state.value.favoriteCategory } } }
        select("Один"); click("✎")
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("Первый"); click("Сохранить")
        compose.waitUntil(15_000) { categories().first().first == "Первый" }
        click("✎")
        // The hue slider is set through its SetProgress semantics action; a value of 30 is read
        // back as hue 30.0.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        click("Сохранить")
        compose.waitUntil(15_000) { categories().first().second == 30.0 }
        // A new name and a new colour in the same save are both kept.
        click("✎")
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("Первая")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        click("Сохранить")
        compose.waitUntil(15_000) { categories().first() == ("Первая" to 60.0) }
        // The drag order reaches the server, so it survives the next refresh.
        compose.onNodeWithText("Два").performTouchInput { swipeLeft(centerX, centerX - 60f) }
        compose.waitUntil(15_000) { categories().map { it.first } == listOf("Два", "Первая") }
        model.refresh()
        // Waits until the refreshed list is back with both categories before checking their order.
        compose.waitUntil(15_000) { model.state.value.favoriteCategories.size == 2 }
        assertEquals(listOf("Два", "Первая"), categories().map { it.first })
        // Deletion is offered inside the edit dialog of the selected category.
        select("Два"); click("✎"); click("Удалить")
        compose.waitUntil(15_000) { categories().map { it.first } == listOf("Первая") }
    }

    @Test
    fun searchInAGroupFindsTextMessages() {
        pair("Яна $id", "Юрий $id") {
            val group = StubServer.createGroup(me, "Клуб $id", peer)
            api(peer, "/send_message", json("group_id" to group, "text" to "груша $id"))
        }
        open("Клуб $id")
        compose.onNodeWithContentDescription("Меню чата").performClick(); click("Искать в чате")
        compose.onNode(hasSetTextAction() and hasText("Поиск")).performTextInput("груша")
        // The match is looked for inside the search dialog only, so the message in the chat behind
        // it does not count.
        until { inPage("груша $id") }
    }

    @Test
    fun searchesInChatBrowsesLinksAndOpensFoundMessage() {
        pair("Уля $id", "Фёдор $id") {
            StubServer.sendAs(peer, me, "яблоко $id"); StubServer.sendAs(peer, me, "смотри https://example.org/$id")
            // Filler messages that contain neither a link nor the search word; the later checks
            // expect none of them to appear in the dialogs.
            repeat(35) { StubServer.sendAs(peer, me, "шум $it") }
        }
        open("Фёдор $id")
        compose.onNodeWithContentDescription("Меню чата").performClick(); click("Медиа, ссылки и файлы")
        click("Ссылки")
        waitFor("https://example.org/$id")
        // The Ссылки page lists only messages with links, so no filler message appears.
        assertFalse(inPage("шум"))
        // The Назад inside the dialog is chosen, not the chat's own back button.
        compose.onNode(hasContentDescription("Назад") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithContentDescription("Меню чата").performClick(); click("Искать в чате")
        compose.onNode(hasSetTextAction() and hasText("Поиск")).performTextInput("яблоко")
        waitFor("яблоко $id")
        // The search results hold only matches, with no filler messages.
        assertFalse(inPage("шум"))
        // Действия opens the menu of the found message, which offers Ответить.
        click("Действия")
        waitFor("Ответить")
        // Acting on the found message loads it into model.state's messages.
        until { model.state.value.messages.any { it.optString("text") == "яблоко $id" } }
    }
}
