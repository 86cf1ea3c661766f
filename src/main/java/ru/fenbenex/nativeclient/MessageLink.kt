/*
 * Holds a link's half-open character range in message text and its URL, which may carry an added
 * scheme.
 */
package ru.fenbenex.nativeclient

data class MessageLink(val start: Int, val end: Int, val url: String)
