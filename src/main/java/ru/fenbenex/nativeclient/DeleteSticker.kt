/*
 * Deletes one sticker through the API, then reloads the list into items. Busy is raised for the
 * whole call, and errors are shown through formError.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun deleteSticker(
    model: EliModel,
    sticker: JSONObject,
    busy: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>,
    formError: MutableState<String>,
) {
    busy.value = true
    // The reload runs only after the DELETE succeeds; a failure skips it and leaves items as they
    // were.
    try { model.api.request("/stickers/${sticker.optString("id")}", JSONObject(), "DELETE"); reloadStickers(model, items) }
    catch (error: CancellationException) { throw error }
    catch (error: Exception) { model.app.incidents.capture(error); formError.value = userFacingError(error) }
    finally { busy.value = false }
}
