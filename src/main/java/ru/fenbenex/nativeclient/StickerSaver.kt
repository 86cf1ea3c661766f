/*
 * Sends the sticker editor's current state as one request to the stickers endpoint and calls
 * onSaved when it succeeds. Every field is Compose state that is read when save runs, so the
 * payload holds the latest edits.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

private class StickerSaver(
    private val model: EliModel,
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val text: MutableState<String>,
    private val shape: MutableState<String>,
    private val color: MutableState<String>,
    private val font: MutableState<String>,
    private val fontSize: MutableFloatState,
    private val mediaScale: MutableFloatState,
    private val effect: MutableState<Boolean>,
    private val image: MutableState<JSONObject?>,
) {
    suspend fun save() {
        busy.setEditorBusy(true)
        // Clears any old message so an earlier failure does not stay visible during a retry.
        error.setEditorError("")
        try {
            model.api.request("/stickers", editorPayload(text, shape, color, font, fontSize, mediaScale, effect, image))
            // This runs only if the request did not throw. An exception from onSaved itself is
            // captured and shown like a request failure.
            onSaved()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model.app.incidents.capture(e)
            error.setEditorError(userFacingError(e))
        } finally {
            busy.setEditorBusy(false)
        }
    }
}
