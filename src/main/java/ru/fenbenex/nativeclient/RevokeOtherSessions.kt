/*
 * Ends all other sessions on the server, then reloads the device list into data and posts a
 * notice.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun revokeOtherSessions(model: EliModel, data: MutableState<JSONObject>, notice: MutableState<String>) {
    model.api.request("/auth/devices/revoke-others", JSONObject())
    // The list is fetched again after revoking so that it reflects the server.
    data.value = model.api.request("/auth/devices")
    notice.value = "Другие сеансы завершены"
}
