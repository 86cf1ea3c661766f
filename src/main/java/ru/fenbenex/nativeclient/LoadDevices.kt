/*
 * Fetches the device list and replaces the caller's state with it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun loadDevices(model: EliModel, data: MutableState<JSONObject?>) {
    data.value = model.api.request("/auth/devices")
}
