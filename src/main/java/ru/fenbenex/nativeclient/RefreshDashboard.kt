/*
 * Reloads the dashboard by handing its eight state holders to adminDialogRefresh, with no request
 * of its own first.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshDashboard(
    model: EliModel,
    status: MutableState<JSONObject>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>
) {
    // Keep the argument order: status, overview and metrics share one type, as do tab and query,
    // and users and errors, so a swap would still compile.
    adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
}
