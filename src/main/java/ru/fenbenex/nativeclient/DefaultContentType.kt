/*
 * Content-type selector that ignores its item and always returns null.
 */
package ru.fenbenex.nativeclient

val DefaultContentType: (Any?) -> Any? = { null }
