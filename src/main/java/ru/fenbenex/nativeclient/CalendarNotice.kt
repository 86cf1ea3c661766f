/*
 * A calendar message: a heading and the list of days it covers.
 */
package ru.fenbenex.nativeclient

data class CalendarNotice(
    val heading: String,
    val days: List<CalendarDay>,
)
