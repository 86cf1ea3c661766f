/*
 * Ends the admin session, reloads the access status, then drops the selection and recovery mode.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun logoutAndReset(
    model: EliModel,
    status: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    recovery: MutableState<Boolean>
) {
    model.api.request("/api/admin/access/logout", JSONObject())
    // Status takes the server's answer after logout rather than being set to null.
    status.value = model.api.request("/api/admin/access/status")
    selected.value = null
    recovery.value = false
}
