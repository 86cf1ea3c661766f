/*
 * Same null-returning lambda as ContentTypeDefaultA, kept as a separate singleton.
 */
package ru.fenbenex.nativeclient

// Default content type: no type for any item.
internal object ContentTypeDefaultB : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
