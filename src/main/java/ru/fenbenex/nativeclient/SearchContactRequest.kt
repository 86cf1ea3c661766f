package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class SearchContactRequest(
    private val model: EliModel,
    private val user: JSONObject,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    //NOTE: send a contact request and close the search dialog
    override fun invoke() {
        model.contactRequest(user.getString("id"))
        onDismiss()
    }
}
