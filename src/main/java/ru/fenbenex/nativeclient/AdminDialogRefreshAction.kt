/*
 * Wraps adminDialogRefresh and the given dialog state into a suspend lambda, so callers can pass
 * the refresh as a block without repeating its eight arguments.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun refreshAdminDialogAction(
    model: EliModel,
    status: MutableState<JSONObject>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>
): suspend () -> Unit = {
    adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
}
