/*
 * Fetches one user's admin record by its id and stores the response's user object in selected.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun EliModel.loadSelectedUser(user: JSONObject, selected: MutableState<JSONObject?>) {
    selected.value = api.request("/api/admin/users/${user.optString("id")}").getJSONObject("user")
}
