/*
 * Groups a bubble's colours: a background list plus foreground, border and secondary.
 */
package ru.fenbenex.nativeclient

data class BubblePalette(
    val background: List<Long>,
    val foreground: Long,
    val border: Long,
    val secondary: Long,
)
