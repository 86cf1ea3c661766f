/*
 * Index-to-content-type adapter: looks up the item, then applies the selector.
 */
package ru.fenbenex.nativeclient

class ContentType11<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
