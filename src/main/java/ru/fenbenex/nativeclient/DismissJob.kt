/*
 * Sends a dismiss action for the job's id to the workspace; failures become a user-facing message
 * in the error state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun dismissJob(model: EliModel, job: JSONObject, error: MutableState<String>) {
    try {
        model.workspaceRequest("/jobs/action", json("id" to job.optString("id"), "action" to "dismiss"))
    } catch (exc: CancellationException) {
        // Cancellation must propagate, not become an error message.
        throw exc
    } catch (exc: Exception) {
        error.value = userFacingError(exc)
    }
}
