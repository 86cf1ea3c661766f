/*
 * Looks up an item by position and returns the selector's possibly null type.
 */
package ru.fenbenex.nativeclient

class ContentType15<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
