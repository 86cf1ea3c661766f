/*
 * Reloads the admin dialog by passing every state holder unchanged to adminDialogRefresh, which
 * alone decides what is fetched and which states get written.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun adminDialogReload(
    model: EliModel,
    status: MutableState<JSONObject>,
    tab: MutableState<String>,
    overview: MutableState<JSONObject>,
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    errors: MutableState<List<JSONObject>>
) = adminDialogRefresh(model, status, tab, overview, metrics, query, users, errors)
