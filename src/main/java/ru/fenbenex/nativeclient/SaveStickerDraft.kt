/*
 * Saves a sticker draft. If there is a local image, it uploads it first and copies the upload's
 * url, type and name into the draft. It then posts the draft to /stickers and calls onSaved. Any
 * failure is captured and shown through formError, and busy is always cleared at the end.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveStickerDraft(
    local: Uri?,
    model: EliModel,
    draft: JSONObject,
    onSaved: () -> Unit,
    cachedUpload: MutableState<JSONObject?>,
    formError: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // With no local image, the draft is posted unchanged, keeping whatever media fields it
        // already holds.
        if (local != null) {
            // Reuse an earlier upload so a retried save does not upload the image again
            val uploaded = cachedUpload.value ?: run {
                val response = model.mediaUpload(local)
                val file = response.getJSONObject("file")
                cachedUpload.value = file
                file
            }
            // getString throws if url is missing; type and name fall back to empty strings through
            // optString.
            draft.put("media_url", uploaded.getString("url"))
            draft.put("media_type", uploaded.optString("type"))
            draft.put("media_name", uploaded.optString("name"))
        }
        model.api.request("/stickers", draft)
        onSaved()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        model.app.incidents.capture(error)
        formError.value = userFacingError(error)
    } finally {
        busy.value = false
    }
}
