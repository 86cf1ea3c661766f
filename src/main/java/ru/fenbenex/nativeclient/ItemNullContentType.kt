/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.fenbenex.nativeclient

private object ItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
