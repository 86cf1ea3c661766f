/*
 * Exercises what the composer's emoji panel opens, on a fixed 360×800 dp screen: custom stickers
 * with an image and their 24-sticker limit, animated emoji drawn from server assets, polls,
 * reminders, delayed sends and group calendar notices. Each test seeds two users through
 * StubServer, then signInAndOpen opens the chat and panel reaches the feature. Some steps call the
 * model directly (api.request, operation, draft) to prepare data or make the calls a screen would
 * make. Checks read the model's state or the text on screen. Tests that stop the server restart it
 * in finally, since every test class shares it.
 */
package ru.fenbenex.nativeclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import eli.stub.StubServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The composer's emoji panel and what it opens: animated emoji, stickers, polls, delayed sends and reminders; group calendar notices. */
@Config(qualifiers = "w360dp-h800dp")
class ComposerToolsTest : EliAppTest() {
    /**
     * Reads the model's current message list as JSON objects; each call returns the latest value.
     */
    private fun messages() = model.state.value.messages

    /** Signs in through the sign-in screen and opens the chat named [chat]. */
    private fun signInAndOpen(chat: String, email: String = me) {
        signIn(email)
        waitFor(chat)
        compose.onNodeWithText(chat).performClick()
        // Returns only after the model has loaded the chat, so later steps see its messages.
        compose.waitUntil(15_000) { !model.state.value.chatLoading && model.state.value.chat != null }
    }

    /** Opens the composer's emoji panel and taps [entry] in it. */
    private fun panel(entry: String) {
        // Opens the panel; the entry is waited for as text before its action is triggered.
        compose.onNodeWithContentDescription("Эмодзи").performClick()
        waitFor(entry)
        // The sheet may still be sliding in: the entry's own action, not a touch at its place.
        compose.onNodeWithText(entry).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Answers the image picker that the app just opened with a small PNG. */
    private fun pickImage() {
        // An 8×8 RGB picture written into the app's cache directory, with the test id in its name
        // so files from different tests do not collide.
        val file = File(compose.activity.cacheDir, "pick$id.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
        val shadow = shadowOf(compose.activity)
        // Takes the picker request the app started for a result and checks it was
        // ACTION_GET_CONTENT before answering it.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Replies on the UI thread with RESULT_OK and the file's Uri as data, as a picker app
        // would.
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun stickerCreatedWithImageIsSentFromPanelAndDeleted() {
        user(me, "Алла $id"); user(peer, "Богдан $id"); StubServer.makeContacts(me, peer)
        signInAndOpen("Богдан $id")
        panel("Стикеры")
        waitFor("Стикеров пока нет")
        // The count in the label starts at 0 of 24 and moves to 1/24 once the sticker is saved.
        compose.onNodeWithText("Создать стикер (0/24)").performClick()
        compose.onNode(hasSetTextAction() and hasText("Текст стикера")).performTextInput("ура $id")
        compose.onNodeWithText("Выбрать картинку или гиф").performScrollTo().performClick()
        pickImage()
        waitFor("Убрать картинку")
        compose.onNodeWithText("Сохранить и отправить").performScrollTo().performClick()
        waitFor("Создать стикер (1/24)")
        // A send that fails clears the sending flag, so the next tap still goes out.
        StubServer.stop()
        try {
            // The panel's sticker tile, not the text field, sends the sticker; with the server
            // down the send fails and sets the error.
            compose.onNode(hasText("ура $id") and !hasSetTextAction()).performClick()
            until { state.error.isNotBlank() }
        } finally { StubServer.start() }
        panel("Стикеры")
        waitFor("Создать стикер (1/24)")
        compose.onNode(hasText("ура $id") and !hasSetTextAction()).performClick()
        // The sent message's custom_sticker media_url holds "/uploads/", so the picked image was
        // uploaded with it.
        compose.waitUntil(15_000) { messages().any { it.optJSONObject("custom_sticker")?.optString("media_url")?.contains("/uploads/") == true } }
        // Sending closes the panel (its heading is gone) and the sticker text shows in the chat.
        assertTrue(!has("Мои стикеры") && has("ура $id"))
        panel("Стикеры")
        waitFor("Создать стикер (1/24)")
        compose.onNodeWithText("Удалить").performClick()
        // Deleting asks for confirmation, after which the library is empty again.
        compose.onNodeWithText("Да").performClick()
        waitFor("Стикеров пока нет")
    }

    @Test
    fun stickerLibraryStopsAtTwentyFourStickers() {
        user(me, "Вадим $id"); user(peer, "Галя $id"); StubServer.makeContacts(me, peer)
        signInAndOpen("Галя $id")
        // Creates 24 stickers (s0 to s23) straight through the API, blocking until each is stored,
        // without using the panel.
        runBlocking { repeat(24) { model.api.request("/stickers", json("text" to "s$it", "shape" to "square")) } }
        panel("Стикеры")
        // Loaded and idle (no progress bar), the create button stays off at 24.
        until { has("s0") && compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        // Matches by substring, so the button is found whatever count it shows.
        compose.onNodeWithText("Создать стикер (", substring = true).assertIsNotEnabled()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the default, LEGACY, draws no pictures
    fun animatedEmojiFromPanelIsSentAndPlaysItsLoadedAnimation() {
        user(me, "Дина $id"); user(peer, "Ефим $id"); StubServer.makeContacts(me, peer)
        signInAndOpen("Ефим $id")
        /** Sends the panel's emoji [name] and waits for its message (code [code]). */
        fun send(name: String, code: String) {
            compose.onNodeWithContentDescription("Эмодзи").performClick()
            // Waits for the panel's emoji button, found by its content description.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription(name).performClick()
            // The sent message carries the emoji code in its animated_emoji field.
            compose.waitUntil(15_000) { messages().any { it.optString("animated_emoji") == code } }
        }
        // Each bubble loads /assets/animated-emoji/{code}.json through EmojiFiles and plays it with Lottie: the
        // stand-in's circle in the code's colour fills the middle of the emoji's box, in place of the glyph.
        val colours = listOf("Огонь" to "1f525", "Праздник" to "1f389").map { (name, code) ->
            send(name, code)
            // Searches the unmerged tree, since the animation node can be merged into its bubble.
            until { compose.onAllNodes(hasContentDescription("Анимация: $name"), true).fetchSemanticsNodes().isNotEmpty() }
            val image = compose.onNode(hasContentDescription("Анимация: $name"), true).captureToImage()
            // Takes a 9×9 block around the centre (offsets -4 to 4 each way, 81 pixels) and masks
            // off alpha with 0xFFFFFF.
            val middle = image.toPixelMap().let { p -> (-4..4).flatMap { dx -> (-4..4).map { dy -> p[p.width / 2 + dx, p.height / 2 + dy].toArgb() and 0xFFFFFF } } }
            val expected = eli.stub.emojiColour(code)
            // Every one of the 81 pixels must be near the expected colour; the message lists the
            // distinct colours found.
            assertTrue("$name: ${middle.distinct().map(Integer::toHexString)}, not ${Integer.toHexString(expected)}", middle.all { near(it, expected) })
            // The expected colour is the map's result, so colours holds one entry per emoji.
            expected
        }
        // The two emoji must differ in colour, so one shared colour cannot pass both checks.
        assertTrue(!near(colours[0], colours[1]))
        // No fire glyph is left as text: the animation took its place.
        assertEquals(0, compose.onAllNodesWithText("🔥").fetchSemanticsNodes().size)
        // An emoji the server has no animation for (404) keeps its glyph. Last: after a 404 EmojiFiles fails every fetch fast for
        // two minutes, and it keeps that (and its memory cache) for later tests in the same sandbox; no other test plays one.
        StubServer.dropAnimation("1f4a9")
        send("Какашка", "1f4a9")
        // Loading the dropped code directly must fail.
        assertTrue(runCatching { runBlocking { EmojiFiles.load(model, "1f4a9") } }.isFailure)
        // The glyph shows exactly once and the emoji node is there exactly once.
        until { compose.onAllNodesWithText("💩").fetchSemanticsNodes().size == 1 && compose.onAllNodes(hasContentDescription("Какашка"), true).fetchSemanticsNodes().size == 1 }
        // No animation node was created for the dropped code.
        assertTrue(compose.onAllNodes(hasContentDescription("Анимация: Какашка"), true).fetchSemanticsNodes().isEmpty())
    }

    /** Whether two colours (0xRRGGBB) are alike to within a few steps a channel. */
    private fun near(a: Int, b: Int) = (0..16 step 8).all { Math.abs((a shr it and 255) - (b shr it and 255)) <= 6 }

    @Test
    fun pollCreatedThenVotedRevealedAndClosed() {
        user(me, "Жора $id"); user(peer, "Зина $id"); StubServer.makeContacts(me, peer)
        signInAndOpen("Зина $id")
        panel("Опрос")
        compose.onNode(hasSetTextAction() and hasText("Вопрос")).performTextInput("Обед в $id?")
        compose.onNode(hasSetTextAction() and hasText("Вариант 1")).performTextInput("12:00")
        compose.onNode(hasSetTextAction() and hasText("Вариант 2")).performTextInput("13:00")
        // Both controls may lie below the fold, so each is scrolled into view first.
        compose.onNodeWithText("Анонимный опрос").performScrollTo().performClick()
        compose.onNodeWithText("Завершить опрос").performScrollTo().performClick()
        // After this tap the poll shows in the chat with both options at 0%.
        waitFor("13:00 · 0%")
        // In a single-choice poll, tapping an option casts the vote at once.
        compose.onNodeWithText("12:00 · 0%").performClick()
        waitFor("12:00 · 100%")
        // One participant, and the voter's name stays hidden until revealed.
        assertTrue(has("Участников: 1 · Открыто") && !has("Жора $id"))
        compose.onNodeWithText("Раскрыть").performClick()
        waitFor("Жора $id")
        compose.onNodeWithText("Закрыть").performClick()
        waitFor("Опрос завершён")
        // The model holds exactly one poll message, and its poll is closed.
        assertTrue(messages().single { it.has("poll") }.getJSONObject("poll").getBoolean("closed"))
    }

    @Test
    fun multipleChoiceVoteSendsTheSelectionAndOnlyTheAuthorMayClose() {
        user(me, "Олег $id"); user(peer, "Поля $id"); StubServer.makeContacts(me, peer)
        // A multiple-choice poll with three options, sent by the peer, who is therefore its
        // author.
        val poll = """{"question":"Языки $id","multiple":true,"options":[{"text":"Котлин"},{"text":"Джава"},{"text":"Си"}]}"""
        val sent = OkHttpClient().newCall(Request.Builder().url("https://chat.example/send_message").header("Cookie", login(peer))
            .post("""{"recipient_id":"${StubServer.userId(me)}","text":"","poll":$poll}""".toRequestBody()).build()).execute().use { it.code }
        assertEquals(200, sent)
        signInAndOpen("Поля $id")
        waitFor("Котлин · 0%")
        // In a multiple-choice poll, taps only select options; nothing is sent until the vote
        // button.
        compose.onNodeWithText("Котлин · 0%").performClick()
        compose.onNodeWithText("Си · 0%").performClick()
        compose.onNodeWithText("Голосовать").performClick()
        waitFor("Участников: 1 · Анонимно")
        // One voter chose two options, so each of them holds 1 of 1 participants, which is 100%,
        // and the third stays at 0%.
        assertTrue(has("Котлин · 100%") && has("Си · 100%") && has("Джава · 0%"))
        assertTrue(!has("Закрыть") && !has("Раскрыть"))
    }

    @Test
    fun reminderSetFromTheMessageMenuIsListed() {
        user(me, "Ян $id"); user(peer, "Ева $id"); StubServer.makeContacts(me, peer)
        StubServer.sendAs(peer, me, "не забыть $id")
        signInAndOpen("Ева $id")
        waitFor("не забыть $id")
        compose.onNodeWithText("не забыть $id").performTouchInput { longClick() }
        // The item may not sit in a scroll container, in which case performScrollTo fails;
        // runCatching ignores that and the click still happens.
        compose.onNodeWithText("Напомнить").apply { runCatching { performScrollTo() } }.performClick()
        waitFor("Выберите момент напоминания")
        // Accepts the moment the picker offers by default.
        compose.onNodeWithText("Создать").performClick()
        compose.waitUntil(15_000) { !has("Выберите момент напоминания") }
        panel("Отложенные действия")
        waitFor("Напоминание")
    }

    @Test
    fun delayedSendIsListedEditedAndCancelled() {
        user(me, "Ира $id"); user(peer, "Кир $id"); StubServer.makeContacts(me, peer)
        signInAndOpen("Кир $id")
        // The delayed send takes its text from the draft set here through the model.
        model.draft("позже $id")
        panel("Отложить")
        waitFor("Отложить отправку")
        // The extra condition leaves out the node carrying the dialog title and keeps the confirm
        // button.
        compose.onNode(hasText("Отложить") and !hasText("Отложить отправку")).performClick()
        // Scheduling empties the draft and closes the dialog.
        compose.waitUntil(15_000) { model.state.value.draft.isBlank() && !has("Отложить отправку") }
        panel("Отложенные действия")
        waitFor("Отложено сообщение"); waitFor("позже $id")
        compose.onAllNodesWithText("Изменить")[0].performClick()
        waitFor("Отложенное сообщение")
        // The old text is cleared first; the empty field is then found by its placeholder.
        compose.onNode(hasSetTextAction() and hasText("позже $id")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Текст сообщения")).performTextInput("завтра $id")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("завтра $id")
        compose.onAllNodesWithText("Удалить")[0].performClick()
        // Cancelling leaves no jobs in the model's workspace.
        compose.waitUntil(15_000) { model.workspace.value.objects("jobs").isEmpty() }
    }

    @Test
    fun groupCalendarSettingsAndPublishedWeekShowAsNoticeCards() {
        user(me, "Лев $id", admin = true); user(peer, "Мира $id")
        val group = StubServer.createGroup(me, "Календарь $id", peer)
        signInAndOpen("Календарь $id")
        // Today's date in Moscow time, in BASIC_ISO_DATE form (yyyyMMdd), so the event falls in
        // the current week.
        val today = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Moscow")).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
        // A calendar holding one event at 10:00 today, with a title and a description.
        val ics = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:${today}T100000\nSUMMARY:Планёрка $id\nDESCRIPTION:Переговорная 2\nEND:VEVENT\nEND:VCALENDAR\n"
        // Uploads the calendar file through the model's API and keeps the URL the server returns.
        val url = runBlocking { model.api.upload(ics.toByteArray().toRequestBody("text/calendar".toMediaType()), "week.ics") }.getString("url")
        // The calls the group tools' calendar section makes: its auto-save, then "publish the week now".
        compose.runOnUiThread { model.operation("/groups/$group", json("calendar_url" to url, "calendar_weekly" to true)) }
        // The chat's data picks up the saved settings once the operation has gone through.
        compose.waitUntil(15_000) { model.state.value.chat?.data?.optBoolean("calendar_weekly") == true }
        assertEquals(url, model.state.value.chat?.data?.optString("calendar_url"))
        compose.runOnUiThread { model.operation("/groups/$group/send-week-events", json("calendar_url" to url)) }
        waitFor("Планёрка $id")
        // The notice card shows its heading, the 10:00 start taken from DTSTART T100000, and the
        // description.
        assertTrue(has("События на неделю") && has("10:00") && has("Переговорная 2"))
        // The heading is shown without the calendar emoji in front.
        assertTrue(!has("📅 События на неделю"))
    }
}
