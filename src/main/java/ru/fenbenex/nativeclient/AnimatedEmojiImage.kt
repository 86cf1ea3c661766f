/*
 * The animated emoji a message can carry (its "animated_emoji" code, see sendAnimatedEmoji) and how
 * one is drawn in a bubble. A code is the emoji's code points in lowercase hex joined by "_", the
 * name of its animation at /assets/animated-emoji/{code}.json (EmojiFiles).
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity

/** The quick-reaction emoji of the message menu. */
val animatedEmojiCatalog: List<ServerEmoji> = listOf(
    "😂" to "Смех", "👌" to "Отлично", "❤️" to "Сердце", "👍" to "Нравится", "👎" to "Не нравится",
    "🔥" to "Огонь", "🥰" to "Любовь", "😡" to "Злость", "😮" to "Удивление", "😢" to "Грусть",
    "💩" to "Какашка", "🎉" to "Праздник", "👏" to "Аплодисменты", "⚡" to "Молния",
).map { (emoji, name) -> ServerEmoji(emoji, emoji.codePoints().toArray().joinToString("_") { Integer.toHexString(it) }, name) }

/**
 * Draws the emoji as a glyph filling about 70% of the box. The build has no Lottie player, so the
 * animation EmojiFiles loads is not played.
 */
@Composable
fun AnimatedEmojiImage(emoji: ServerEmoji, modifier: Modifier = Modifier, shape: Shape = RectangleShape) {
    BoxWithConstraints(modifier.clip(shape), contentAlignment = Alignment.Center) {
        Text(emoji.emoji, fontSize = with(LocalDensity.current) { (minOf(maxWidth, maxHeight) * 0.7f).toSp() }, maxLines = 1)
    }
}
