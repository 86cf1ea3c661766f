/*
 * Submits the entered PIN, to unlock when one is configured or to create it otherwise, then clears
 * both inputs and refreshes the dialog state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun adminDialogSubmitPin(
model: EliModel,
configured: Boolean,
pin: MutableState<String>,
confirm: MutableState<String>,
status: MutableState<JSONObject>,
tab: MutableState<String>,
overview: MutableState<JSONObject>,
metrics: MutableState<JSONObject>,
query: MutableState<String>,
users: MutableState<List<JSONObject>>,
errors: MutableState<List<JSONObject>>
) {
// A throw here skips the clearing and the refresh, so the typed PIN stays in place.
model.api.request(if (configured) "/api/admin/access/unlock" else "/api/admin/access/setup-pin", json("pin" to pin.value))
pin.value = ""
confirm.value = ""
adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
}
