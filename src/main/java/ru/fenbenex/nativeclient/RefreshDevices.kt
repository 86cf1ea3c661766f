/*
 * Reloads the device session list from the server into the shared state.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshDevices(model: EliModel, data: MutableState<JSONObject?>) {
    data.value = model.api.request("/auth/devices")
}
