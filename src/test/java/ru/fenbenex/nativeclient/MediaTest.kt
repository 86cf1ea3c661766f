/*
 * Exercises attachments end to end through the Compose UI with StubServer as the other side. It
 * covers picking, uploading and cancelling files, recording voice notes, the media viewer and
 * saving to Downloads, how each kind of file is drawn in chat bubbles, and files shared in from
 * other apps. Picked files are registered by offer and delivered by attach. What the camera or
 * microphone produces is written by capture, and the peer's messages are uploaded and sent over
 * HTTP by peerSends before the test signs in. Generated content (png and wav) keeps the tests free
 * of fixture files.
 */
package ru.fenbenex.nativeclient

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import eli.stub.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Attachments, voice and video notes, the media viewer and sharing into the app. The pickers and
 * the camera answer through Robolectric's activity results; the files other apps offer come from
 * [Offered], and Android's Downloads collection is [Downloads].
 */
class MediaTest : EliAppTest() {
    @Before
    fun device() {
        // Granted up front so recording and the camera start without prompts.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
        // Registers the extension-to-type mappings the tests rely on for jpg, m4a and mp4 names.
        shadowOf(MimeTypeMap.getSingleton()).apply { addExtensionMimeTypeMapping("jpg", "image/jpeg"); addExtensionMimeTypeMapping("m4a", "audio/mp4"); addExtensionMimeTypeMapping("mp4", "video/mp4") }
        Robolectric.setupContentProvider(Offered::class.java, Offered.AUTHORITY)
        // Registering Downloads under MediaStore.AUTHORITY sends the app's MediaStore inserts and
        // updates to it.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        // Both users exist and are contacts before any test signs in.
        user(me, "Ирина $id"); user(peer, "Пётр $id"); StubServer.makeContacts(me, peer)
    }

    @Test
    fun attachFromGalleryFilesAndCameraRemoveOneAndSendWithCaption() {
        signIn(); openChatWith("Пётр $id")
        // Two picks in one ClipData, as a multi-select picker returns them; the clip's bytes are
        // wav() silence, which is playable.
        attach("Галерея", MediaStore.ACTION_PICK_IMAGES, Intent().apply { clipData = ClipData.newRawUri("", offer("a.png", "image/png", png())).apply { addItem(ClipData.Item(offer("clip.mp4", "video/mp4", wav()))) } })
        until { state.attachments.size == 2 }
        // The document picker answers with a single data Uri rather than ClipData.
        attach("Файлы", Intent.ACTION_OPEN_DOCUMENT, Intent().setData(offer("отчёт.pdf", "application/pdf", "%PDF-1.4".toByteArray())))
        until { state.attachments.size == 3 }
        // The device callback runs before the result is delivered, so the PNG is already at the
        // app's EXTRA_OUTPUT Uri when the app reads it.
        attach("Камера", MediaStore.ACTION_IMAGE_CAPTURE) { request -> capture(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!, png()) }
        until { state.attachments.size == 4 && has("Фото_") }
        // The PDF is third in attachment order, after the two gallery picks.
        assertEquals("отчёт.pdf", state.attachments[2].name)
        // The third remove button belongs to the PDF, which leaves three attachments.
        compose.onAllNodesWithContentDescription("Убрать вложение")[2].performClick()
        compose.waitUntil(5_000) { !has("отчёт.pdf") }
        compose.onNode(hasSetTextAction()).performTextInput("подпись $id")
        composerButton().performClick()
        compose.waitUntil(20_000) { state.messages.any { it.optString("text") == "подпись $id" } }
        val sent = state.messages.first { it.optString("text") == "подпись $id" }.objects("files")
        // Only the first 5 characters of the camera file's name are compared, because the rest of
        // it varies; names follow attachment order.
        assertEquals(listOf("a.png", "clip.mp4", "Фото_"), sent.map { it.optString("name").take(if (it.optString("name").startsWith("Фото_")) 5 else 99) })
        // A successful send empties the composer's attachments.
        assertTrue(state.attachments.isEmpty())
    }

    @Test
    fun uploadShowsProgressAndCancelKeepsTheAttachment() {
        signIn(); openChatWith("Пётр $id")
        // Held closed until the test lets the stalled upload go on.
        val gate = CountDownLatch(1)
        // A 1 MiB file whose stream stops after 256 KiB, so the upload stalls at 262,144 /
        // 1,048,576 = 25%.
        val uri = offer("big.bin", "application/octet-stream", ByteArray(1 shl 20)) { data -> GatedStream(data, 256 shl 10, gate) }
        attach("Файлы", Intent.ACTION_OPEN_DOCUMENT, Intent().setData(uri))
        waitFor("big.bin")
        composerButton().performClick()
        // The stall keeps the 25% label on screen long enough to wait for it.
        waitFor("Загрузка big.bin: 25%")
        // Tapping the indeterminate progress node cancels the upload.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).performClick()
        // Opens the gate only after the cancel, so the blocked read returns and the upload can
        // wind down.
        gate.countDown()
        until { state.uploadPercent == null && !has("Загрузка big.bin") }
        // The attachment is kept but not marked as uploaded, and no message with files was sent.
        assertTrue(has("big.bin") && state.attachments.single().uploaded == null)
        assertTrue(state.messages.none { it.objects("files").isNotEmpty() })
    }

    @Test
    fun recordSendAndPlayVoiceMessage() {
        signIn(); openChatWith("Пётр $id")
        // With nothing typed, the composer button starts recording.
        composerButton().performClick()
        waitFor("Запись голосового сообщения")
        // The test is the microphone: it writes the recording where MediaRecorder was told to.
        val recorder = MainActivity::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(compose.activity) as android.media.MediaRecorder
        // The path is turned into the app's FileProvider Uri; capture then writes the WAV under
        // cacheDir at that Uri's path and serves it back as a stream.
        capture(FileProvider.getUriForFile(compose.activity, "${compose.activity.packageName}.files", File(shadowOf(recorder).outputPath)), wav())
        // The second tap stops recording and yields a voice- attachment; the third tap sends it.
        composerButton().performClick()
        until { state.attachments.singleOrNull()?.name?.startsWith("voice-") == true }
        composerButton().performClick()
        waitFor("Голосовое сообщение")
        compose.onNode(hasContentDescription("Воспроизвести") and hasText("Голосовое сообщение")).performClick()
        until { compose.onAllNodesWithContentDescription("Остановить").fetchSemanticsNodes().isNotEmpty() && model.app.voicePlayback.active?.playing == true }
        // The speed button steps from 1× to 1.5×.
        compose.onNodeWithText("1×").performClick()
        assertEquals(1.5f, model.app.voicePlayback.active!!.speed)
        compose.onNodeWithContentDescription("Остановить").performClick()
        // Stopping clears the active playback and removes its stop control.
        compose.waitUntil(5_000) { model.app.voicePlayback.active == null && compose.onAllNodesWithContentDescription("Остановить").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun videoNoteRecorderOpensAndAVideoPlaysInPlaceAndFullScreen() {
        // The video message is sent before sign-in, so it is already in the chat when it opens.
        peerSends("", Triple("clip.mp4", "video/mp4", wav()))
        signIn(); openChatWith("Пётр $id")
        // The camera emoji opens the video-note recorder, shown by the activity's videoComposer
        // flag and its record button.
        compose.onNodeWithText("🎥").performClick()
        compose.waitUntil(10_000) { compose.activity.videoComposer && compose.onAllNodesWithContentDescription("Начать запись").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Отменить").performClick()
        compose.waitUntil(5_000) { !compose.activity.videoComposer }
        // Play on the bubble opens the media viewer dialog; from here on, inViewer keeps matches
        // inside it.
        compose.onNodeWithContentDescription("Воспроизвести").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(inViewer("Воспроизвести")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(inViewer("Воспроизвести")).performClick()
        until { compose.onAllNodes(inViewer("Пауза")).fetchSemanticsNodes().isNotEmpty() }
        // Full screen hands playback to MediaOverlay, which must keep playing.
        compose.onNode(inViewer("Во весь экран")).performClick()
        compose.waitUntil(5_000) { MediaOverlay.active?.playing == true && compose.onAllNodesWithContentDescription("Закрыть видео").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Закрыть видео").performClick()
        compose.waitUntil(5_000) { MediaOverlay.active == null }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // Closing the viewer must also release voicePlayback, and no pause control may remain.
        compose.waitUntil(5_000) { model.app.voicePlayback.active == null && compose.onAllNodes(inViewer("Пауза")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun viewerSwipesZoomHoldsThePageAndSavesToDownloads() {
        // Kept to compare against the bytes saved to Downloads.
        val photo = png()
        // Both photos come in one message, so the viewer pages through them as 1/2 and 2/2.
        peerSends("", Triple("первое.png", "image/png", photo), Triple("второе.png", "image/png", png()))
        signIn(); openChatWith("Пётр $id")
        compose.onAllNodesWithContentDescription("Фото")[0].performClick()
        waitFor("1/2")
        // The photo inside the dialog, not the bubble behind it.
        compose.onNode(hasContentDescription("Фото") and hasAnyAncestor(isDialog())).performTouchInput { swipeLeft() }
        waitFor("2/2")
        // Two pointers move apart from 20 to 200 px on each side of the centre, which zooms in.
        compose.onNode(hasContentDescription("Фото") and hasAnyAncestor(isDialog())).performTouchInput { pinch(center - androidx.compose.ui.geometry.Offset(20f, 0f), center - androidx.compose.ui.geometry.Offset(200f, 0f), center + androidx.compose.ui.geometry.Offset(20f, 0f), center + androidx.compose.ui.geometry.Offset(200f, 0f)) }
        // A swipe on the zoomed photo must not turn the page.
        compose.onNode(hasContentDescription("Фото") and hasAnyAncestor(isDialog())).performTouchInput { swipeRight() }
        compose.waitForIdle()
        assertTrue("a zoomed photo keeps its page", has("2/2"))
        compose.onNodeWithContentDescription("Предыдущее").performClick()
        waitFor("1/2")
        // Matched by a substring of its content description.
        compose.onNodeWithContentDescription("Сохранить", substring = true).performClick()
        waitFor("Сохранено")
        // single() also asserts that exactly one row was inserted.
        val saved = Downloads.rows.single()
        assertEquals("первое.png", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download/Eli/", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // IS_PENDING 0 shows the app finished with an update after writing the file.
        assertEquals(0, saved.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // The saved bytes must equal the first photo exactly.
        assertTrue(Downloads.files.single().readBytes().contentEquals(photo))
    }

    /**
     * A 400 by 2000 dp screen, tall enough that all four messages' bubbles are composed at once.
     */
    @Test @Config(qualifiers = "w400dp-h2000dp")
    fun bubblesShowPhotosAlbumVideoRoundNoteFileAndVoice() {
        peerSends("одно", Triple("solo.png", "image/png", png()))
        peerSends("альбом", Triple("a1.png", "image/png", png()), Triple("a2.png", "image/png", png()), Triple("a3.png", "image/png", png()))
        peerSends("", Triple("clip.mp4", "video/mp4", wav()), Triple("Видеосообщение_1.mp4", "video/mp4", wav()))
        // 1536 bytes shows as 1,5 КБ: 1536 / 1024 = 1.5, with a comma as the decimal separator.
        peerSends("", Triple("отчёт.pdf", "application/pdf", ByteArray(1536)), Triple("voice-1.m4a", "audio/mp4", wav()))
        signIn(); openChatWith("Пётр $id")
        waitFor("отчёт.pdf")
        // Four photos: the single one and the three in the album.
        assertEquals(4, compose.onAllNodesWithContentDescription("Фото").fetchSemanticsNodes().size)
        assertTrue(has("1,5 КБ") && has("Голосовое сообщение"))
        // The clip and the video note each count as one video.
        assertEquals(2, compose.onAllNodesWithContentDescription("Видео").fetchSemanticsNodes().size)
        // A video note is the round 200dp tile; the other video keeps its frame.
        compose.onAllNodesWithContentDescription("Видео")[1].assertWidthIsEqualTo(200.dp).assertHeightIsEqualTo(200.dp)
        compose.onNodeWithText("отчёт.pdf").performClick()
        // Tapping the file opens a dialog that shows its name.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("отчёт.pdf") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun sharedFilesAndTextGoIntoTheChosenChat() {
        signIn()
        // SEND_MULTIPLE carries the streams in EXTRA_STREAM and the caption in EXTRA_TEXT.
        share(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(offer("s1.png", "image/png", png()), offer("s2.txt", "text/plain", "x".toByteArray()))).putExtra(Intent.EXTRA_TEXT, "смотри $id"))
        // The share dialog reports how many files it received.
        waitFor("Файлов: 2")
        pickShareTarget("Пётр $id")
        compose.onNodeWithText("Добавить в диалог").performClick()
        // Adding to a chat opens it with the files as attachments and the text as the draft,
        // without sending anything.
        until { state.chat?.name == "Пётр $id" && state.attachments.size == 2 && state.draft == "смотри $id" }
        composerButton().performClick()
        compose.waitUntil(20_000) { state.messages.any { it.optString("text") == "смотри $id" && it.objects("files").size == 2 } }
        // Back to the chat list before the second share.
        model.back()
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ссылка $id").setType("text/plain"))
        pickShareTarget("Пётр $id")
        // A plain-text share goes straight out from the dialog.
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(20_000) { state.messages.any { it.optString("text") == "ссылка $id" } }
    }

    // ---- the app's screens ----

    private fun openChatWith(name: String) { waitFor(name); compose.onNodeWithText(name).performClick(); until { !state.chatLoading && state.chat != null } }
    /** Taps a chat in the share dialog once the chat list has reached it. */
    private fun pickShareTarget(name: String) {
        // Limited to the dialog, so the chat list behind it is not matched.
        val row = hasText(name) and hasAnyAncestor(isDialog())
        // Polls until the dialog's list has produced the row.
        until { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
    }
    private fun inViewer(description: String) = hasContentDescription(description) and hasAnyAncestor(isDialog())

    /** The composer's round button (send, upload, record, stop, cancel), the last one in its row. */
    private fun composerButton(): SemanticsNodeInteraction = compose.onNode(hasSetTextAction()).onParent().onChildren().filter(hasClickAction()).onLast()

    /** Opens the 📎 sheet, picks a source and answers the picker it starts as Android would. */
    private fun attach(choice: String, action: String, result: Intent = Intent(), device: (Intent) -> Unit = {}) {
        compose.onNodeWithText("📎").performClick()
        compose.onNodeWithText(choice).performClick()
        // Idles so the picker launch has been recorded before the queue is read.
        compose.waitForIdle()
        val started = shadowOf(compose.activity)
        var request = started.nextStartedActivityForResult
        // Skips other started activities until one with the expected action appears; request!!
        // throws if the app never started it.
        while (request != null && request.intent.action != action) request = started.nextStartedActivityForResult
        // The device callback runs before the result, so a camera can write its output first.
        device(request!!.intent)
        // Delivered on the UI thread as RESULT_OK with the given data.
        compose.runOnUiThread { started.receiveResult(request.intent, Activity.RESULT_OK, result) }
    }

    /**
     * Another app shares into Eli while it runs (Android hands the running activity the intent).
     * The launch intent is put back after, since ActivityScenario finds its activity by it.
     */
    private fun share(intent: Intent) = compose.runOnUiThread {
        val launch = compose.activity.intent
        // Called by reflection because Activity.onNewIntent is protected.
        ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        compose.activity.intent = launch
    }

    // ---- what other apps and devices provide ----

    private fun offer(name: String, mime: String, data: ByteArray, stream: (ByteArray) -> InputStream = ::ByteArrayInputStream): Uri {
        // Keyed by name in a companion map that outlives each test, so offering a name again
        // replaces its entry.
        Offered.files[name] = mime to data
        // Each open of the Uri gets a fresh stream from stream(data), so the bytes can be read
        // more than once.
        return Uri.parse("content://${Offered.AUTHORITY}/$name").also { uri -> shadowOf(compose.activity.application.contentResolver).registerInputStreamSupplier(uri) { stream(data) } }
    }

    /**
     * The camera or microphone writes into the app's FileProvider file. Robolectric's file
     * descriptors need java.io opened to reflection, so the resolver reads the file as a stream.
     */
    private fun capture(uri: Uri, data: ByteArray) {
        // The Uri's path, without its leading slash, is taken as relative to cacheDir; writeBytes
        // needs its parent directory to exist.
        val file = File(compose.activity.cacheDir, uri.path!!.removePrefix("/")).apply { writeBytes(data) }
        shadowOf(compose.activity.application.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    /** The peer's own app: uploads the files and sends them in one message. */
    private fun peerSends(text: String, vararg files: Triple<String, String, ByteArray>) {
        val http = OkHttpClient()
        // The peer's session cookie, sent on both the upload and the send.
        val cookie = login(peer)
        // Files are uploaded one by one, and the server's file object from each reply is kept in
        // order.
        val uploaded = files.map { (name, mime, data) ->
            http.newCall(Request.Builder().url("https://chat.example/upload").header("Cookie", cookie).header("X-Filename", URLEncoder.encode(name, "UTF-8"))
                .post(data.toRequestBody(mime.toMediaType())).build()).execute().use { JSONObject(it.body!!.string()).getJSONObject("file") }
        }
        // The send lists those file objects, so one message carries them all.
        val body = JSONObject().put("recipient_id", StubServer.userId(me)).put("text", text).put("files", JSONArray(uploaded))
        // Asserts 200 so a failed send stops the test here rather than at a later wait.
        http.newCall(Request.Builder().url("https://chat.example/send_message").header("Cookie", cookie).post(body.toString().toRequestBody()).build()).execute().use { assertEquals(200, it.code) }
    }

    /**
     * A blank 64 by 48 RGB image encoded with desktop Java's ImageIO, which is available because
     * the tests run on the JVM.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** One second of 8 kHz 16-bit silence as WAV, media ExoPlayer plays here without a codec. */
    private fun wav(): ByteArray {
        // Bytes of audio data: 8,000 samples per second × 2 bytes each = one second.
        val samples = 16_000
        // A 44-byte header plus the data, little-endian as WAV requires; the data bytes stay zero.
        return java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is 36 + data, which is the file length minus 8; then a 16-byte fmt
            // chunk, format 1 (PCM) and one channel.
            put("RIFF".toByteArray()); putInt(36 + samples); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            // Sample rate 8,000, byte rate 8,000 × 2 = 16,000, block align 2, 16 bits per sample,
            // then the data chunk's size.
            putInt(8_000); putInt(16_000); putShort(2); putShort(16); put("data".toByteArray()); putInt(samples)
        }.array()
    }

    /** Stops after `open` bytes until the gate opens, as a slow source would. */
    private class GatedStream(data: ByteArray, private val open: Int, private val gate: CountDownLatch) : InputStream() {
        private val input = ByteArrayInputStream(data)
        /**
         * Bytes handed out so far.
         */
        private var read = 0
        /**
         * Once open bytes have gone out, every further read blocks on the gate.
         */
        override fun read(): Int = if (read >= open) { gate.await(); input.read() } else input.read().also { read++ }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (read >= open) gate.await()
            // Below the limit a read is capped at what is left of it, so a large read with open at
            // 256 KiB stops at exactly 262,144 bytes.
            return input.read(b, off, if (read < open) minOf(len, open - read) else len).also { if (it > 0) read += it }
        }
    }

    /** Names, types and sizes of the files another app offers (their bytes are registered streams). */
    class Offered : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, files[uri.lastPathSegment]?.second?.size?.toLong())) }
        /**
         * The type registered by offer, or null for an unknown name.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        companion object {
            const val AUTHORITY = "eli.test.files"
            /**
             * Never cleared, so entries accumulate across tests and are only replaced by name.
             */
            val files = mutableMapOf<String, Pair<String, ByteArray>>()
        }
    }

    /** Android's MediaStore as far as saving into Downloads uses it: rows with their files. */
    class Downloads : ContentProvider() {
        /**
         * Setting up the provider clears the shared lists, so each test sees only its own saves.
         */
        override fun onCreate() = true.also { rows.clear(); files.clear() }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val file = File.createTempFile("download", ".bin")
            // Rows and files are appended together, so a row's index is also its file's index.
            rows += ContentValues(values); files += file
            // Written as a stream, for the reason given at capture().
            return Uri.withAppendedPath(uri, rows.lastIndex.toString()).also { row -> shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { file.outputStream() } }
        }
        /**
         * Merges the values into the row named by the Uri's last segment, for example clearing
         * IS_PENDING; it always reports one updated row.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1.also { rows[uri.lastPathSegment!!.toInt()].putAll(values) }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
        override fun getType(uri: Uri): String? = null
        companion object {
            val rows = mutableListOf<ContentValues>()
            val files = mutableListOf<File>()
        }
    }
}
