/*
 * Completes a PIN change: it sends the code and new PIN, clears the entered fields, leaves
 * recovery mode, refreshes the dialog and only then sets a success notice.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun adminDialogCompletePinChange(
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
// If this request throws, none of the lines below run, so the inputs stay filled and no notice is
// set.
model.api.request("/api/admin/access/change-pin/complete", json("code" to code.value, "pin" to newPin.value))
code.value = ""
newPin.value = ""
newConfirm.value = ""
recovery.value = false
adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
notice.value = "PIN изменён"
}
