/*
 * Ends other sessions on the server, reloads the device list, and only after both calls return
 * posts a notice.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun revokeOtherDevices(model: EliModel, data: MutableState<JSONObject?>, notice: MutableState<String>) {
    model.api.request("/auth/devices/revoke-others", JSONObject())
    refreshDevices(model, data)
    notice.value = "Другие сеансы завершены"
}
