/*
 * Accepts the user's pending contact request by passing their id and true to respondRequest.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class SearchAcceptAction(
    private val model: EliModel,
    private val user: JSONObject,
) : () -> Unit {
    //NOTE: accept inbound request
    override fun invoke() {
        model.respondRequest(user.optString("id"), true)
    }
}
