/*
 * Index-to-key adapter: looks up the item, then applies the key function.
 */
package ru.fenbenex.nativeclient

class ItemKey10<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
