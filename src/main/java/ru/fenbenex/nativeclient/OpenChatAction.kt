/*
 * Binds a chat to the model as a no-argument action calling model.open.
 */
package ru.fenbenex.nativeclient

internal class OpenChatAction(private val model: EliModel, private val chat: Chat) : () -> Unit {
override fun invoke() { model.open(chat) }
}
