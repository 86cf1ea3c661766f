/*
 * Finishes a PIN change by sending the code and new PIN to the server. It then wipes the entry
 * fields, leaves recovery mode, refreshes the dashboard and sets a notice.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun completePinChange(
    model: EliModel,
    code: MutableState<String>,
    newPin: MutableState<String>,
    newConfirm: MutableState<String>,
    recovery: MutableState<Boolean>,
    status: MutableState<JSONObject>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>,
    notice: MutableState<String>
) {
    // newConfirm is never sent; only code and newPin go into the request body.
    model.api.request("/api/admin/access/change-pin/complete", json("code" to code.value, "pin" to newPin.value))
    // The fields are cleared only after the request returns, so the typed values stay in place
    // while it is suspended.
    code.value = ""
    newPin.value = ""
    newConfirm.value = ""
    recovery.value = false
    adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
    // The notice is set last, after the dashboard refresh has finished.
    notice.value = "PIN изменён"
}
