/*
 * Clears the server's admin errors, then reloads the dialog's state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun clearAdminErrors(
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
    // Refreshes only after the clear request returns, so the errors list is reloaded from the
    // cleared state.
    adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
}
