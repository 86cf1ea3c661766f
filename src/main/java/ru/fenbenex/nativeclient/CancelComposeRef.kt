/*
 * Adapts EliModel.cancelCompose to a no-argument callback, forwarding each call.
 */
package ru.fenbenex.nativeclient

internal class CancelComposeRef(private val receiver: ru.fenbenex.nativeclient.EliModel) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.cancelCompose()
    }
}
