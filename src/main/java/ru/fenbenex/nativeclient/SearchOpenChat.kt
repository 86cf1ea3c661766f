package ru.fenbenex.nativeclient

internal class SearchOpenChat(
    private val model: EliModel,
    private val chat: Chat,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    //NOTE: open the chat and close the search dialog
    override fun invoke() {
        model.open(chat)
        onDismiss()
    }
}
