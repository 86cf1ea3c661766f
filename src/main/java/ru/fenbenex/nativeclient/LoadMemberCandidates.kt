/*
 * Fetches the users who can be added to a group and resets the add-members state around that list.
 * On success, the visible list and the pool both get the result, the query and selection are
 * cleared, and adding turns on. On failure, the exception is captured and shown as the error.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

private suspend fun loadMemberCandidates(
    model: EliModel,
    chat: Chat,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    candidates: MutableState<List<JSONObject>>,
    candidatePool: MutableState<List<JSONObject>>,
    participantQuery: MutableState<String>,
    selected: MutableState<Set<String>>,
    adding: MutableState<Boolean>
) {
    busy.value = true
    error.value = ""
    try {
        candidates.value = model.api.request("/groups/${chat.id}/member-candidates").objects("users")
        candidatePool.value = candidates.value
        participantQuery.value = ""
        selected.value = emptySet()
        adding.value = true
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        model.app.incidents.capture(exception)
        error.value = userFacingError(exception)
    } finally {
        // busy is cleared on every outcome, including cancellation.
        busy.value = false
    }
}
