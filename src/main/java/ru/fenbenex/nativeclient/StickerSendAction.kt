/*
 * Sends the sticker by its id through the model, then calls onDismiss.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

private class StickerSendAction(
    private val model: EliModel,
    private val sticker: JSONObject,
    private val onDismiss: () -> Unit,
) {
    operator fun invoke() {
        model.sendSticker(sticker.optString("id"))
        onDismiss()
    }
}
