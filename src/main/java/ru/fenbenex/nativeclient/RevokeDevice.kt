/*
 * Revokes one device by its id, then reloads the list through loadDevices, so data shows the
 * server's list after the change.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun revokeDevice(
    model: EliModel,
    device: JSONObject,
    data: MutableState<JSONObject?>,
) {
    model.api.request("/auth/devices/${device.optString("id")}/revoke", JSONObject())
    loadDevices(model, data)
}
