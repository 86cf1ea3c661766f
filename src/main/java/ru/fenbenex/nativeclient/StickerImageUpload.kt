/*
 * Uploads the media at uri through the model and stores the returned file object as the editor
 * image. Busy is set around the upload, and failures are captured and written to error.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

private class StickerImageUpload(
    private val model: EliModel,
    private val uri: Uri,
    private val busy: MutableState<Boolean>,
    private val image: MutableState<JSONObject?>,
    private val error: MutableState<String>,
) {
    suspend fun upload() {
        busy.setEditorBusy(true)
        try {
            // getJSONObject throws if the response has no file object, and the generic catch below
            // handles that.
            val file = model.mediaUpload(uri).getJSONObject("file")
            image.setEditorImage(file)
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
