/*
 * A single shared lambda that ignores its argument and always returns null.
 */
package ru.fenbenex.nativeclient

// Default content type: no type for any item.
internal object ContentTypeDefaultA : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
