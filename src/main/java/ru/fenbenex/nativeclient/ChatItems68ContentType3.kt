/*
 * Adapts an item-based content-type function to take an index into items.
 */
package ru.fenbenex.nativeclient

private class ChatItems68ContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
