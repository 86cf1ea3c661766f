/*
 * Maps a list index to a content type by applying contentType to items at that index.
 */
package ru.fenbenex.nativeclient

class MissedCallsContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
override fun invoke(index: Int) = contentType(items[index])
}
