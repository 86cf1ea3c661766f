/*
 * Lookup function that ignores its argument and always returns null.
 */
package ru.fenbenex.nativeclient

object MissedCallsNoKey : (Any) -> Any? {
override fun invoke(value: Any) = null
}
