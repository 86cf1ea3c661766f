/*
 * Immutable value holding one emoji with its code and name.
 */
package ru.fenbenex.nativeclient

data class ServerEmoji(
    val emoji: String,
    val code: String,
    val name: String
)
