/*
 * Ignores its argument and returns null for every item.
 */
package ru.fenbenex.nativeclient

internal object StickersItemsKeyDefault : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
