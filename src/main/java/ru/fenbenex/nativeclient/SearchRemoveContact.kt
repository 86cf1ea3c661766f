/*
 * Removes the user from contacts by sending a DELETE request to the /contacts/{id} path.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class SearchRemoveContact(
    private val model: EliModel,
    private val user: JSONObject,
) : () -> Unit {
    //NOTE: remove accepted contact
    override fun invoke() {
        model.operation("/contacts/${user.optString("id")}", method = "DELETE")
    }
}
