/*
 * Performs a server action on one message: delete uses DELETE on the message path, and any other
 * action POSTs to a sub-path.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal suspend fun EliModel.requestMessageAction(
    message: JSONObject,
    action: String,
    body: JSONObject,
    owner: String,
) {
    val messageId = message.getString("id")
    val path = if (action == "delete") {
        "/messages/$messageId"
    } else {
        "/messages/$messageId/$action"
    }
    val method = if (action == "delete") "DELETE" else "POST"
    api.request(path, body, method = method)
    // The message is removed locally only for a delete whose owner is the current user.
    if (action == "delete" && state.value.me?.optString("id") == owner) {
        removeMessages(setOf(messageId))
    }
    refresh()
}
