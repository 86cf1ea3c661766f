/*
 * Deletes one sticker on the server by its id and then reloads the list into items. The work runs
 * in the given scope, busy marks the dialog as working, and error receives a readable message on
 * failure.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class StickerDeleteAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val model: EliModel,
    private val sticker: JSONObject,
    private val items: MutableState<List<JSONObject>>,
    private val error: MutableState<String>,
) {
    operator fun invoke() {
        // Returns early while busy is set, so taps during an earlier request do nothing.
        if (busy.value) return
        scope.launch {
            busy.setDialogBusy(true)
            try {
                model.api.request("/stickers/${sticker.optString("id")}", JSONObject(), method = "DELETE")
                model.reloadStickers(items)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                model.app.incidents.capture(e)
                error.setDialogError(userFacingError(e))
            } finally {
                // Runs on success, failure and cancellation, so busy is always cleared.
                busy.setDialogBusy(false)
            }
        }
    }
}
