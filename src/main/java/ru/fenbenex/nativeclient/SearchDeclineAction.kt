/*
 * Declines the user's pending contact request by passing their id and false to respondRequest.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class SearchDeclineAction(
    private val model: EliModel,
    private val user: JSONObject,
) : () -> Unit {
    //NOTE: decline inbound request
    override fun invoke() {
        model.respondRequest(user.optString("id"), false)
    }
}
