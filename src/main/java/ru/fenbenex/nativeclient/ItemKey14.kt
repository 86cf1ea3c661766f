/*
 * Turns an item key function into a lookup by position in a list.
 */
package ru.fenbenex.nativeclient

class ItemKey14<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
