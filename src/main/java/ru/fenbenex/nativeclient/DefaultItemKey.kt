/*
 * Key selector that ignores its item and always returns null.
 */
package ru.fenbenex.nativeclient

val DefaultItemKey: (Any?) -> Any? = { null }
