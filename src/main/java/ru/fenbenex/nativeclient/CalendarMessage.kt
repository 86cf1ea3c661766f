/*
 * Turns a plain-text calendar notice into structured days and timed entries, and renders it as a
 * styled message. parseCalendarNotice takes the heading from the first line. It then walks the
 * remaining lines as a small state machine: each day line opens a day, entry lines add entries
 * under that day, and loose lines attach to the latest entry as description. CalendarMessage runs
 * the parser on every composition and shows the structured layout, or falls back to a plain text
 * message when parsing yields null.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Returns null when the text does not follow the calendar notice layout.
internal fun parseCalendarNotice(text: String): CalendarNotice? {
    val lines = text.lines()
    // The heading is the first line with a leading calendar emoji stripped. An empty text or an
    // emoji-only first line gives a blank heading and rejects the whole notice.
    val heading = lines.firstOrNull()?.trim()?.removePrefix("📅")?.trim().orEmpty()
    if (heading.isBlank()) {
        return null
    }

    val days = ArrayList<CalendarDay>()
    var currentTitle = ""
    // Holds the entries of the day currently being read; a fresh list starts at each day line.
    var entries = ArrayList<CalendarEntry>()
    // A day line is the calendar emoji, one of seven listed day names, a comma and a two-digit
    // day.month date such as 05.03. The date is checked but not kept.
    val dayPattern =
        Regex("^📅\\s+(Понедельник|Вторник|Среда|Четверг|Пятница|Суббота|Воскресенье),\\s+\\d{2}\\.\\d{2}$")
    // Entry lines look like "1. Standup — ⏰ 09:30": the lazy first group gives title "Standup" and
    // the second gives time "09:30". The separator must be an em dash.
    val entryPattern =
        Regex("^\\d+\\.\\s+(.+?)\\s+—\\s+⏰\\s+(\\d{2}:\\d{2})$")

    lines.drop(1).forEach { rawLine ->
        val line = rawLine.trim()
        if (line.isBlank()) {
            return@forEach
        }

        if (dayPattern.matches(line)) {
            // Flushes the previous day before starting the next one, so a day with no entries is
            // still kept.
            if (currentTitle.isNotBlank()) {
                days += CalendarDay(currentTitle, entries.toList())
            }
            currentTitle = line.removePrefix("📅").trim()
            entries = ArrayList()
            return@forEach
        }

        val entry = entryPattern.matchEntire(line)
        // An entry-shaped line before any day line is not taken here and falls through.
        if (entry != null && currentTitle.isNotBlank()) {
            entries += CalendarEntry(entry.groupValues[1], entry.groupValues[2], emptyList())
            return@forEach
        }

        // Any other line continues the last entry of the current day, with an optional memo emoji
        // stripped. Each such line becomes one more description item.
        if (entries.isNotEmpty()) {
            val last = entries.last()
            entries[entries.lastIndex] = last.copy(description = last.description + line.removePrefix("📝").trim())
            return@forEach
        }

        // This is a non-local return from the function. A stray line before the first entry of a
        // day, including one right after a day line, makes the whole text unparseable.
        return null
    }

    // The final day has no later day line to flush it, so it is added here.
    if (currentTitle.isNotBlank()) {
        days += CalendarDay(currentTitle, entries.toList())
    }

    return CalendarNotice(heading, days)
}

@Composable
internal fun CalendarMessage(
    text: String,
    model: EliModel,
    mine: Boolean = true,
) {
    // Text that is not a calendar notice is shown as an ordinary message, and this composable
    // returns early.
    val notice = parseCalendarNotice(text) ?: run {
        NativeTextMessage(text, null, {})
        return
    }
    // Background luminance above 0.5 counts as a light theme and picks the darker accent colors;
    // dark backgrounds get the lighter ones.
    val light = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val bodyColor = if (light) {
        Color(0xFFB52C3A)
    } else {
        Color(0xFFEF777F)
    }

    Column(
        modifier = Modifier.widthIn(max = 295.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = notice.heading,
            color = bodyColor,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        // The divider appears only when at least one day follows the heading.
        if (notice.days.isNotEmpty()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f))
        }
        notice.days.forEach { day ->
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text(
                    text = "📅 ${day.title}",
                    color = if (light) {
                        Color(0xFF09699E)
                    } else {
                        eliBlue
                    },
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
                day.entries.forEach { entry ->
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = Color(0xFF8C5705),
                                contentColor = Color.White,
                            ) {
                                Text(
                                    text = entry.time,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
                                )
                            }
                            // weight(1f) lets the title take the width left beside the time badge
                            // and wrap there instead of pushing the badge aside.
                            Text(
                                text = entry.title,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        if (entry.description.isNotEmpty()) {
                            // Description items collected by the parser are shown one per line.
                            Text(
                                text = entry.description.joinToString("\n"),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(start = 3.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
