/*
 * A single calendar item with a title, time text and description lines.
 */
package ru.fenbenex.nativeclient

data class CalendarEntry(
    val title: String,
    val time: String,
    val description: List<String>,
)
