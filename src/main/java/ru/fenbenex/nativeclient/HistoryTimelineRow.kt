/*
 * One timeline entry, either a message row or a day-header row.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal data class HistoryTimelineRow(
    val key: String,
    val message: JSONObject? = null,
    val dayLabel: String? = null,
)
