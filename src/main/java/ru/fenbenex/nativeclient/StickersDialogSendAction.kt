/*
 * Click handler, usable as a plain function, that sends the given sticker by id and then dismisses
 * the dialog.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class StickersDialogSendAction(
    private val model: EliModel,
    private val sticker: JSONObject,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val id = sticker.optString("id")
        model.sendSticker(id)
        onDismiss()
    }
}
