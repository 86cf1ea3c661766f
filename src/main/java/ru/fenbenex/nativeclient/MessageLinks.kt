package ru.fenbenex.nativeclient

import java.net.URI

private val messageLinkPattern = Regex("(?:https?://|www\\.)[^\\s<>]+", RegexOption.IGNORE_CASE)

fun messageLinks(text: String): List<MessageLink> =
    messageLinkPattern.findAll(text).mapNotNull { match ->
        val cleaned = match.value.trimEnd('.', ',', '!', '?', ';', ':', '"', '\'', '»')
            .let { value ->
                var current = value
                while (current.endsWith(')') && current.count { it == ')' } > current.count { it == '(' }) {
                    current = current.dropLast(1)
                }
                current
            }
        val url = if (cleaned.startsWith("www.", ignoreCase = true)) "https://$cleaned" else cleaned
        val parsed = runCatching { URI(url) }.getOrNull()
        if (parsed == null ||
            parsed.scheme?.lowercase() !in setOf("http", "https") ||
            parsed.rawAuthority.isNullOrBlank() ||
            parsed.rawAuthority.contains('@')
        ) {
            return@mapNotNull null
        }
        // The end uses the trimmed length, so stripped characters fall outside the span.
        MessageLink(match.range.first, match.range.first + cleaned.length, url)
    }.toList()
