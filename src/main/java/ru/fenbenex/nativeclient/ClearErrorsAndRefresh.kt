/*
 * Asks the server to clear the admin error list, then passes every dashboard state holder to
 * adminDialogRefresh.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun clearErrorsAndRefresh(
    model: EliModel,
    status: MutableState<JSONObject>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>
) {
    model.api.request("/api/admin/errors/clear", JSONObject())
    // The refresh runs only after the clear request has returned, so it reads the state after
    // clearing.
    adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
}
