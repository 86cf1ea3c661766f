/*
 * Wraps the model's cancelCompose call as a no-argument function value.
 */
package ru.fenbenex.nativeclient

private class CancelComposeReference(private val receiver: EliModel) : () -> Unit {
    val name: String
        get() = "cancelCompose"

    override fun invoke() {
        receiver.cancelCompose()
    }
}
