/*
 * Holds a replacement for the span at offset and length, with its reason.
 */
package ru.fenbenex.nativeclient

data class TextCorrection(val offset: Int, val length: Int, val replacement: String, val reason: String)
