/*
 * The animated emoji a message can carry (its "animated_emoji" code, see sendAnimatedEmoji) and how
 * one is drawn in a bubble. A code is the emoji's code points in lowercase hex joined by "_", the
 * name of its animation at /assets/animated-emoji/{code}.json (EmojiFiles).
 */
package ru.fenbenex.nativeclient

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.util.concurrent.CancellationException
import org.json.JSONObject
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
 * Draws the emoji as a glyph filling about 70% of the box and plays its animation, which
 * EmojiFiles loads from the server. The build has no Lottie player, so the animation's layers are
 * not drawn: the glyph pulses once per loop of the animation, whose length is its frames
 * (op - ip) at fr frames a second. Until the animation is loaded, or when it cannot be, the glyph
 * stands still.
 */
@Composable
fun AnimatedEmojiImage(emoji: ServerEmoji, model: EliModel, modifier: Modifier = Modifier, shape: Shape = RectangleShape) {
    val loopMillis by produceState(0, emoji.code) {
        value = try {
            JSONObject(EmojiFiles.load(model, emoji.code)).let { ((it.optDouble("op") - it.optDouble("ip", 0.0)) * 1000 / it.getDouble("fr")).toInt() }
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { 0 }
    }
    val scale = if (loopMillis > 0) rememberInfiniteTransition(label = "emoji").animateFloat(1f, 1.15f, infiniteRepeatable(tween(loopMillis / 2), RepeatMode.Reverse), label = "emojiPulse").value else 1f
    BoxWithConstraints(modifier.clip(shape).semantics { contentDescription = if (loopMillis > 0) "Анимация: ${emoji.name}" else emoji.name }, contentAlignment = Alignment.Center) {
        Text(emoji.emoji, Modifier.graphicsLayer { scaleX = scale; scaleY = scale }, fontSize = with(LocalDensity.current) { (minOf(maxWidth, maxHeight) * 0.7f).toSp() }, maxLines = 1)
    }
}
