/*
 * Sends a cancel action for the job's id to the workspace endpoint and reports any failure through
 * the shared error state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun cancelJob(model: EliModel, job: JSONObject, error: MutableState<String>) {
    try {
        model.workspaceRequest("/jobs/action", json("id" to job.optString("id"), "action" to "cancel"))
    } catch (exc: CancellationException) {
        // Rethrown so coroutine cancellation is never swallowed as an error.
        throw exc
    } catch (exc: Exception) {
        error.value = userFacingError(exc)
    }
}
