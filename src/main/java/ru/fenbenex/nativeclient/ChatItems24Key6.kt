/*
 * Resolves the item at an index, then returns the key computed for it.
 */
package ru.fenbenex.nativeclient

private class ChatItems24Key6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
