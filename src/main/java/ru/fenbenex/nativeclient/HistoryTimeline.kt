/*
 * Flattens messages into rows, adding a day row whenever the local day changes, then maps between
 * these rows and scroll positions, where each position is the row index plus one.
 * shouldPrefetchHistory allows loading older history only within six items of the top.
 */
package ru.fenbenex.nativeclient

import java.util.TimeZone
import org.json.JSONObject

internal fun historyTimeline(
    messages: List<JSONObject>,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
): List<HistoryTimelineRow> {
    val rows = mutableListOf<HistoryTimelineRow>()
    var activeDay: String? = null
    messages.forEach { message ->
        val day = localMessageDay(message.optDouble("timestamp"), zone)
        // Messages with no resolvable day get no header and leave activeDay unchanged, so the next
        // dated message is compared with the last known day.
        if (day != null && day != activeDay) {
            rows += HistoryTimelineRow(
                key = "day:$day",
                dayLabel = messageDayLabel(message.optDouble("timestamp"), now, zone),
            )
            activeDay = day
        }
        // getString throws a JSONException if a message has no id.
        rows += HistoryTimelineRow("message:${message.getString("id")}", message = message)
    }
    return rows
}

internal fun historyMessageIndex(rows: List<HistoryTimelineRow>, id: String): Int {
    val index = rows.indexOfFirst { it.key == "message:$id" }
    // A missing id stays -1 instead of becoming 0.
    return if (index < 0) -1 else index + 1
}

internal fun historyHeaderAnchor(
    rows: List<HistoryTimelineRow>,
    visible: List<Pair<String, Int>>,
): Pair<Int, Int>? {
    if (visible.firstOrNull()?.first?.startsWith("message:") == true) return null
    val firstMessage = visible.firstOrNull { it.first.startsWith("message:") } ?: return null
    val firstMessageIndex = rows.indexOfFirst { it.key == firstMessage.first }
    return if (firstMessageIndex < 0) null else firstMessageIndex + 1 to -firstMessage.second
}

internal fun shouldPrefetchHistory(
    firstVisible: Int,
    hasMore: Boolean,
    loading: Boolean,
    ready: Boolean,
    failed: Boolean = false,
) = ready && hasMore && !loading && !failed && firstVisible <= 6
