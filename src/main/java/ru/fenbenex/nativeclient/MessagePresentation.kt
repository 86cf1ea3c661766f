/*
 * Prepares messages for display by reducing deleted messages to metadata with a placeholder text
 * and by turning timestamps in epoch seconds into local calendar days and Russian day-separator
 * labels. messageDayLabels walks the list in order and labels only the first message of each new
 * day. It relies on messageDayLabel for the today, yesterday or date wording, and both go through
 * localMessageDay, which returns null for unusable timestamps.
 */
package ru.fenbenex.nativeclient

import java.time.Instant
import java.util.TimeZone

import org.json.JSONObject

fun messageForDisplay(source: JSONObject): JSONObject {
    // A message that is not deleted is returned as the same object; a deleted one gets a new
    // object holding only the listed keys, so its original text is dropped.
    if (!source.optBoolean("deleted")) return source
    val copy = JSONObject()
    val metaKeys = listOf(
        "id",
        "sender_id",
        "user",
        "sender_avatar",
        "timestamp",
        "read_by",
        "group_id",
        "recipient_id",
    )
    metaKeys.forEach { key ->
        if (source.has(key)) copy.put(key, source.opt(key))
    }
    copy.put("deleted", true)
    copy.put("text", "Сообщение удалено")
    return copy
}

fun localMessageDay(
    timestamp: Double,
    zone: TimeZone = TimeZone.getDefault(),
): String? {
    // NaN, infinities, zero or negative values and values above the fixed upper bound give null,
    // which callers treat as having no day.
    if (!timestamp.isFinite() || timestamp <= 0.0 || timestamp > 253_402_300_799.0) return null
    // Seconds are scaled to milliseconds and truncated, so 1700000000.5 becomes 1700000000500; the
    // result is the ISO yyyy-MM-dd date in the zone.
    return Instant.ofEpochMilli((timestamp * 1_000.0).toLong())
        .atZone(zone.toZoneId())
        .toLocalDate()
        .toString()
}

fun messageDayLabel(
    timestamp: Double,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
): String? {
    val day = localMessageDay(timestamp, zone) ?: return null
    // now is in milliseconds and is divided down to seconds to match localMessageDay.
    val today = localMessageDay(now / 1_000.0, zone)
    if (day == today) return "Сегодня"
    // Yesterday comes from subtracting one calendar day in the zone rather than 24 hours, so a
    // daylight-saving change cannot skip or repeat a day.
    val yesterdayCalendar = java.util.Calendar.getInstance(zone).apply {
        timeInMillis = now
        add(java.util.Calendar.DAY_OF_YEAR, -1)
    }
    if (day == localMessageDay(yesterdayCalendar.timeInMillis / 1_000.0, zone)) return "Вчера"

    val messageYear = java.util.Calendar.getInstance(zone).apply {
        timeInMillis = (timestamp * 1_000.0).toLong()
    }.get(java.util.Calendar.YEAR)
    val currentYear = java.util.Calendar.getInstance(zone).apply {
        timeInMillis = now
    }.get(java.util.Calendar.YEAR)
    // The year is printed only when the message's year differs from the year of now in the same
    // zone.
    val pattern = if (messageYear == currentYear) "d MMMM" else "d MMMM yyyy"
    return java.text.SimpleDateFormat(pattern, java.util.Locale("ru")).apply {
        timeZone = zone
    }.format(java.util.Date((timestamp * 1_000.0).toLong()))
}

fun messageDayLabels(
    timestamps: List<Double>,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
): List<String?> {
    var previousDay: String? = null
    return timestamps.map { timestamp ->
        val day = localMessageDay(timestamp, zone)
        // A label appears only when the day differs from the last valid day, so days A, A,
        // invalid, A, B give a label, null, null, null and a label.
        val label = if (day != null && day != previousDay) {
            messageDayLabel(timestamp, now, zone)
        } else {
            null
        }
        // Invalid timestamps leave previousDay unchanged, so they do not split a run of messages
        // from the same day.
        day?.let { previousDay = it }
        label
    }
}
