/*
 * Maps a list index to its item, then returns the content-type function's result for it.
 */
package ru.fenbenex.nativeclient

class MissedCallsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
