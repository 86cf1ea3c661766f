/*
 * Maps a list index to its item, then returns the key function's result for it.
 */
package ru.fenbenex.nativeclient

class MissedCallsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
