/*
 * Maps a list index to the key of the chat there.
 */
package ru.fenbenex.nativeclient

internal class ChatItemKey(
    private val key: (Chat) -> Any,
    private val items: List<Chat>
) : (Int) -> Any {
    override fun invoke(index: Int) =
        key(items[index])
}
