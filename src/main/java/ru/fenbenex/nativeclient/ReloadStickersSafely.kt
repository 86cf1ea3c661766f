/*
 * Reloads the sticker list and turns any failure other than cancellation into a user-facing
 * message in errorState.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun reloadStickersSafely(
    model: EliModel,
    itemsState: MutableState<List<JSONObject>>,
    errorState: MutableState<String>,
) {
    try {
        reloadStickers(model = model, itemsState = itemsState)
    } catch (error: Exception) {
        // Kotlin's CancellationException is an alias of this class, so coroutine cancellation
        // produces no message.
        if (error !is CancellationException) {
            setStickersDialogError(errorState, userFacingError(error))
        }
    }
}
