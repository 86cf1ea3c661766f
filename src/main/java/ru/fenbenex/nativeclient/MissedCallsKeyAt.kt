/*
 * Maps a list index to a key by applying key to items at that index.
 */
package ru.fenbenex.nativeclient

class MissedCallsKeyAt(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
override fun invoke(index: Int) = key(items[index])
}
