/*
 * Adapts EliModel.draft to a one-string callback, passing each text on unchanged.
 */
package ru.fenbenex.nativeclient

internal class DraftRef(private val receiver: ru.fenbenex.nativeclient.EliModel) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(text: String) {
        receiver.draft(text)
    }
}
