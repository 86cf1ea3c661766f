/*
 * Posts the typed text as a service message, then clears it and issues a fresh request id, so a
 * retry after a failure reuses the old id.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun sendServiceMessage(
    model: EliModel,
    text: MutableState<String>,
    requestId: MutableState<String>,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val json = model.api.request("/api/admin/service-messages", json("text" to text.value, "client_message_id" to requestId.value))
        result.value = "Отправлено: ${json.optInt("total")}"
        text.value = ""
        requestId.value = UUID.randomUUID().toString()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        result.value = userFacingError(cause)
    } finally {
        // Cleared on every outcome, including cancellation, so the busy flag never stays set.
        busy.value = false
    }
}
