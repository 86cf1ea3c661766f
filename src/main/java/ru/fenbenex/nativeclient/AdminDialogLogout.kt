/*
 * Ends the admin session, then refetches the access status and resets the selection and recovery
 * mode.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun adminDialogLogout(
    model: EliModel,
    status: MutableState<JSONObject>,
    selected: MutableState<JSONObject?>,
    recovery: MutableState<Boolean>
) {
    model.api.request("/api/admin/access/logout", JSONObject())
    // Status is read only after the logout request has returned.
    status.value = model.api.request("/api/admin/access/status")
    selected.value = null
    recovery.value = false
}
