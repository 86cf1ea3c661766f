package ru.fenbenex.nativeclient

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import java.net.URI
import org.json.JSONArray

private val messageLinkPattern = Regex("(?:https?://|www\\.)[^\\s<>]+", RegexOption.IGNORE_CASE)

private fun isWebUrl(url: String): Boolean {
    val parsed = runCatching { URI(url) }.getOrNull() ?: return false
    return parsed.scheme?.lowercase() in setOf("http", "https") &&
        !parsed.rawAuthority.isNullOrBlank() &&
        !parsed.rawAuthority.contains('@')
}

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
        if (!isWebUrl(url)) return@mapNotNull null
        // The end uses the trimmed length, so stripped characters fall outside the span.
        MessageLink(match.range.first, match.range.first + cleaned.length, url)
    }.toList()

/**
 * Message text with the server's entities applied and its links made tappable. An entity is
 * {"type", "offset", "length"} over the text's UTF-16 characters, with "url" for a text link; an
 * entity outside the text is skipped. Links found by messageLinks inside an entity link are left to
 * it. A link opens in the browser; any other tap goes on to the bubble, whose tap is onTap.
 */
@Composable
fun NativeTextMessage(text: String, entities: JSONArray?, onTap: () -> Unit, modifier: Modifier = Modifier) {
    val annotated = remember(text, entities) {
        val linkStyles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))
        buildAnnotatedString {
            append(text)
            val linked = mutableListOf<IntRange>()
            objects(entities).forEach { entity ->
                val start = entity.optInt("offset", -1)
                val end = start + entity.optInt("length")
                if (start < 0 || end <= start || end > text.length) return@forEach
                when (entity.optString("type")) {
                    "bold" -> SpanStyle(fontWeight = FontWeight.Bold)
                    "italic" -> SpanStyle(fontStyle = FontStyle.Italic)
                    "underline" -> SpanStyle(textDecoration = TextDecoration.Underline)
                    "strikethrough" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                    "code", "pre" -> SpanStyle(fontFamily = FontFamily.Monospace)
                    else -> null
                }?.let { addStyle(it, start, end) }
                entity.stringValue("url").ifBlank { null }?.takeIf { isWebUrl(it) }?.let { url ->
                    addLink(LinkAnnotation.Url(url, linkStyles), start, end)
                    linked += start until end
                }
            }
            messageLinks(text).filter { link -> linked.none { link.start < it.last + 1 && it.first < link.end } }
                .forEach { addLink(LinkAnnotation.Url(it.url, linkStyles), it.start, it.end) }
        }
    }
    Text(annotated, modifier)
}
