/*
 * Deletes one passkey by its id, then replaces data with a freshly fetched passkey list.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun removePasskey(model: EliModel, item: JSONObject, data: MutableState<JSONObject>) {
    model.api.request("/auth/passkeys/${item.optString("id")}/remove", JSONObject())
    data.value = model.api.request("/auth/passkeys")
}
