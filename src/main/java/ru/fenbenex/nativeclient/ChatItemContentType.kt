/*
 * Maps a list index to the content type of the chat there.
 */
package ru.fenbenex.nativeclient

internal class ChatItemContentType(
    private val contentType: (Chat) -> Any?,
    private val items: List<Chat>
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        contentType(items[index])
}
