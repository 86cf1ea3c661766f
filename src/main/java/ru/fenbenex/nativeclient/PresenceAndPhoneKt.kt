/*
 * Builds a last-seen phrase from Unix seconds in the device's time zone, and reduces typed phone
 * input to a plus-prefixed digit string where it can.
 */
@file:JvmName("PresenceAndPhoneKt")

package ru.fenbenex.nativeclient

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun lastSeenLabel(timestamp: Double, now: Double = System.currentTimeMillis() / 1000.0): String {
    // Zero, negative, NaN or infinite timestamps give the offline label.
    if (!timestamp.isFinite() || timestamp <= 0.0) return "Не в сети"
    val zone = ZoneId.systemDefault()
    val date = Instant.ofEpochSecond(timestamp.toLong()).atZone(zone)
    val today = Instant.ofEpochSecond(now.toLong()).atZone(zone).toLocalDate()
    val day = date.toLocalDate()
    // Local dates are compared, so yesterday's 23:59 reads "вчера"; other days show dd.MM, with
    // the year added if it isn't this year.
    val prefix = when (day) {
        today -> "сегодня"
        today.minusDays(1) -> "вчера"
        else -> date.format(DateTimeFormatter.ofPattern(if (day.year == today.year) "dd.MM" else "dd.MM.yyyy"))
    }
    return "Был(а) $prefix в ${date.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}

// Turns a phone typed with separators into +E.164 form; local 10-digit and 8-prefixed numbers get country code 7.
fun normalizeRegistrationPhone(value: String): String {
    val raw = value.trim()
    if (raw.isEmpty()) return ""
    if (!raw.all { it.isDigit() || it in " +().-" }) return raw
    var digits = raw.filter { it in '0'..'9' }
    if (raw.startsWith("00")) {
        digits = digits.drop(2)
    } else if (!raw.startsWith("+")) {
        when {
            digits.length == 10 -> digits = "7$digits"
            digits.length == 11 && digits.startsWith("8") -> digits = "7${digits.drop(1)}"
        }
    }
    // For example, 8 (912) 345-67-89 becomes +79123456789; results that are too short, too long or
    // start with 0 return the trimmed input.
    return if (digits.length in 8..15 && !digits.startsWith("0")) "+$digits" else raw
}
