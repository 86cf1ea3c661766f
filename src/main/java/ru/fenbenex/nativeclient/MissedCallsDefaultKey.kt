/*
 * A key function that returns null for every value it is given.
 */
package ru.fenbenex.nativeclient

object MissedCallsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
