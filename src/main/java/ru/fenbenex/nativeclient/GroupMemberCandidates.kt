/*
 * Fetches the users who can still be added to the chat's group. On success it resets the
 * add-participants state: candidates and pool get the same fresh list, and the query and selection
 * are emptied. Failures are captured as incidents and shown through error, while cancellation
 * propagates.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun loadGroupMemberCandidates(
  model: EliModel,
  chat: Chat,
  busy: MutableState<Boolean>,
  error: MutableState<String>,
  candidates: MutableState<List<JSONObject>>,
  candidatePool: MutableState<List<JSONObject>>,
  participantQuery: MutableState<String>,
  selected: MutableState<Set<String>>,
  adding: MutableState<Boolean>,
) {
  busy.value = true
  error.value = ""
  try {
    val response = model.api.request("/groups/${chat.id}/member-candidates")
    candidates.value = response.objects("users")
    candidatePool.value = candidates.value
    participantQuery.value = ""
    selected.value = emptySet()
    // This runs only after a successful load, so a failed request never switches adding on.
    adding.value = true
  } catch (exception: CancellationException) {
    throw exception
  } catch (exception: Exception) {
    model.app.incidents.capture(exception)
    error.value = userFacingError(exception)
  } finally {
    busy.value = false
  }
}
