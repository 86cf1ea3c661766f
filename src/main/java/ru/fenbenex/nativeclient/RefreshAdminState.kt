/*
 * Exposes adminDialogRefresh as an EliModel extension, passing the model itself and every admin
 * state through unchanged, in the same order.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun EliModel.refreshAdminState(
    status: MutableState<JSONObject>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>,
) = adminDialogRefresh(this, status, tab, overview, metrics, query, users, errors)
