/*
 * Posts an empty JSON body to the target's restart endpoint with a 10-second timeout.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

suspend fun EliModel.requestServerRestart(target: String) {
    api.request("/api/admin/ops/restart/$target", JSONObject(), timeoutSeconds = 10)
}
