/*
 * Asks the server to cancel the backup job named by the job's job_id, clears the pending job on
 * success and reports the outcome through the message or error holder.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun adminBackupToolsCancel(
    model: EliModel,
    job: JSONObject,
    pending: MutableState<JSONObject?>,
    message: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        try {
            model.api.request("/api/admin/backups/${job.optString("job_id")}/cancel", JSONObject())
            pending.value = null
            message.value = "Копия отменена"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A job the server no longer knows about is dropped as well
            if (e is ApiException && e.status == 404) pending.value = null
            error.value = userFacingError(e)
        }
    } finally {
        // Busy is cleared on success, failure and cancellation alike.
        busy.value = false
    }
}
