/*
 * Offers fixes for the chat draft as tappable chips, combining local regex punctuation rules with
 * suggestions from Android's Russian spell checker. Both sources skip text inside links, e-mail
 * addresses, @-mentions and backtick code, which protectedTextRanges finds. WritingAssistBar waits
 * until the draft has been unchanged for 550 ms, shows the punctuation fixes at once, and then
 * asks the spell checker session. The listener merges the typo results with the punctuation rules
 * into the pending chips. A request counter shared by the effect and the listener drops answers
 * that belong to an older draft.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Returns the index ranges of spans that corrections must not touch: http or https URLs, www
 * addresses, anything shaped like an e-mail address, @-mentions, and fenced or inline backtick
 * code. A code span that is never closed runs to the end of the text.
 */
internal fun protectedTextRanges(text: String): List<IntRange> {
    val pattern = Regex(
        """https?://[^\s]+|www\.[^\s]+|[^\s@]+@[^\s@]+|@[A-Za-zА-Яа-яЁё0-9_]+|```[\s\S]*?(?:```|$)|`[^`\n]*(?:`|$)"""
    )
    return pattern.findAll(text).map { it.range }.toList()
}

/**
 * Builds the punctuation fixes for the text in rule order, so the greeting comma comes first, then
 * spacing, then repeated commas.
 */
internal fun punctuationCorrections(text: String): List<TextCorrection> {
    val protected = protectedTextRanges(text)
    val result = mutableListOf<TextCorrection>()

    fun add(offset: Int, length: Int, replacement: String, title: String) {
        // The length is raised to at least 1, so a zero-length insertion counts as protected when
        // its offset lies inside a range. For example, an insertion at offset 5 with range 3..7
        // gives 5 <= 7 and 6 > 3, so it is rejected. When two rules hit the same offset, the rule
        // that ran first wins.
        val inProtected = protected.any { offset <= it.last && offset + length.coerceAtLeast(1) > it.first }
        if (inProtected || result.any { it.offset == offset }) return
        result += TextCorrection(offset, length, replacement, title)
    }

    // A greeting at the start of a sentence followed by a question word likely needs a comma after the greeting.
    val vocative = Regex(
        """(^|[.!?\n][ \t]*)(привет|здравствуй|здравствуйте)(?=[ \t]+(?:как|что|где|куда|когда|почему|зачем)(?![А-Яа-яЁё-]))""",
        RegexOption.IGNORE_CASE
    )
    // The lookahead does not consume the question word, so the match ends on the greeting. For
    // "Привет как дела" the match is 0..5, and the comma is inserted at offset 6 with length 0.
    vocative.findAll(text).forEach { match -> add(match.range.last + 1, 0, ",", "Возможно, пропущена запятая") }

    // Spacing around common punctuation. Only a following Cyrillic letter triggers the missing-space rule.
    Regex("""([,;:!?])(?=[А-Яа-яЁё])""").findAll(text).forEach { match ->
        add(match.range.first, 1, "${match.value} ", "После знака нужен пробел")
    }
    // Replaces the whole run of spaces or tabs before a comma with a single comma.
    Regex("""[ \t]+,""").findAll(text).forEach { match ->
        add(match.range.first, match.value.length, ",", "Перед запятой пробел не нужен")
    }
    // Collapses a run of commas into one; for example, ",,," at offset 4 becomes a length-3
    // replacement with ",".
    Regex(""",{2,}""").findAll(text).forEach { match ->
        add(match.range.first, match.value.length, ",", "Повторяющаяся запятая")
    }
    return result
}

@Composable
fun WritingAssistBar(state: AppState, model: EliModel) {
    val enabled by model.app.writingAssist.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var pending by remember { mutableStateOf(emptyList<TextCorrection>()) }
    var pendingText by remember { mutableStateOf("") }
    var requestId by remember { mutableIntStateOf(0) }
    var unavailable by remember { mutableStateOf(false) }
    // Changing the user, chat or edited message changes this key, which rebuilds the listener and
    // the spell checker session.
    val sessionKey = "${state.me?.optString("id") ?: ""}:${state.chat?.key}:${state.editing?.optString("id")}"

    val listener = remember(sessionKey) {
        object : SpellCheckerSession.SpellCheckerSessionListener {
            override fun onGetSuggestions(results: Array<out SuggestionsInfo>?) = Unit
            override fun onGetSentenceSuggestions(results: Array<out SentenceSuggestionsInfo>?) {
                val text = pendingText
                val protected = protectedTextRanges(text)
                val corrections = mutableListOf<TextCorrection>()
                results?.forEach { sentence ->
                    for (index in 0 until sentence.suggestionsCount) {
                        val info = sentence.getSuggestionsInfoAt(index)
                        // Results from an older request are dropped.
                        if (info.sequence != requestId) break
                        val offset = sentence.getOffsetAt(index)
                        val length = sentence.getLengthAt(index)
                        val looksLikeTypo = (info.suggestionsAttributes and SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0
                        val insideProtected = protected.any { offset <= it.last && offset + length > it.first }
                        // Only spans flagged as likely typos that have at least one suggestion,
                        // fit inside the checked text and avoid protected ranges become chips; the
                        // first suggestion is used.
                        if (!looksLikeTypo || info.suggestionsCount <= 0 || offset < 0 || offset + length > text.length || insideProtected) continue
                        val replacement = info.getSuggestionAt(0)
                        corrections += TextCorrection(offset, length, replacement, "Возможная опечатка")
                    }
                }
                // Punctuation fixes come first, so distinctBy keeps them over a typo at the same
                // offset. At most 10 chips are kept.
                pending = (punctuationCorrections(text) + corrections)
                    .distinctBy { it.offset }
                    .take(10)
            }
        }
    }

    // The session is null when assist is off or the platform returns no session; the effect below
    // treats null as unavailable.
    val session = remember(enabled, sessionKey) {
        if (!enabled) null else {
            val manager = context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE) as TextServicesManager
            manager.newSpellCheckerSession(null, Locale("ru"), listener, false)
        }
    }
    // Closes the old session whenever a new one replaces it or the bar leaves composition.
    DisposableEffect(session) {
        onDispose { session?.close() }
    }

    // Each draft change restarts this effect and cancels the pending delay, so checks run only
    // after typing pauses. Incrementing requestId first invalidates any answer still in flight.
    LaunchedEffect(state.draft, sessionKey, enabled) {
        requestId++
        pendingText = state.draft
        pending = emptyList()
        unavailable = false
        if (!enabled || pendingText.isBlank()) return@LaunchedEffect
        delay(550)
        pending = punctuationCorrections(pendingText)
        unavailable = session == null
        // Sends the whole draft as one TextInfo whose sequence is the current requestId, asking
        // for up to 5 suggestions per span.
        session?.getSentenceSuggestions(
            arrayOf(TextInfo(pendingText, 1, requestId)),
            5
        )
    }

    if (enabled && (pending.isNotEmpty() || unavailable)) {
        Column {
            if (unavailable) {
                Text(
                    "Русская проверка Android недоступна; работают правила пунктуации",
                    color = eliMuted,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(8.dp)
                )
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                pending.forEach { correction ->
                    AssistChip(
                        onClick = {
                            if (state.draft != pendingText || correction.offset + correction.length > pendingText.length) return@AssistChip
                            model.draft(
                                pendingText.replaceRange(
                                    correction.offset,
                                    correction.offset + correction.length,
                                    correction.replacement
                                )
                            )
                        },
                        label = {
                            val original = pendingText.substring(correction.offset, correction.offset + correction.length).ifBlank { "Запятая" }
                            Text("$original → ${correction.replacement}")
                        }
                    )
                }
            }
        }
    }
}
