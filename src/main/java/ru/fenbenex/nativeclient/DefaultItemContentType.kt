/*
 * A content-type function that returns null for every item, whatever it is.
 */
package ru.fenbenex.nativeclient

object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
