/*
 * Exposes cancelling the model's upload as a no-argument callback.
 */
package ru.fenbenex.nativeclient

private class UploadCancelAction(private val model: EliModel) : (() -> Unit) {
    override fun invoke() = model.cancelUpload()
}
