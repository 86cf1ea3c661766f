/*
 * One titled day of calendar entries, as nested inside a CalendarNotice.
 */
package ru.fenbenex.nativeclient

data class CalendarDay(
    val title: String,
    val entries: List<CalendarEntry>,
)
