/*
 * Sends DELETE to /messages/{id} for "delete", otherwise POST to /messages/{id}/{path}. Local
 * removal happens only while expectedAccountId is still signed in.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal suspend fun EliModel.messageActionRun(
    localMessage: JSONObject,
    path: String,
    body: JSONObject,
    expectedAccountId: String,
) {
val messageId =
    localMessage.getString("id")
val method =
    if (path == "delete") "DELETE" else "POST"
api.request(
    "/messages/${messageId}${if (
        path == "delete"
    ) {
        ""
    } else {
        "/$path"
    }}",
    body,
    method,
)
if (
    path == "delete" &&
    state.value.me?.optString("id") ==
    expectedAccountId
) {
    removeMessages(setOf(messageId))
}
refresh()
}
