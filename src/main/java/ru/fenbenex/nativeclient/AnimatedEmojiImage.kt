/*
 * The animated emoji a message can carry (its "animated_emoji" code, see sendAnimatedEmoji) and how
 * one is drawn in a bubble. A code is the emoji's code points in lowercase hex joined by "_", the
 * name of its animation at /assets/animated-emoji/{code}.json (EmojiFiles).
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import java.util.concurrent.CancellationException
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
 * Plays the emoji's animation, which EmojiFiles loads from the server, with Lottie in a loop,
 * filling the box. Until the animation is loaded, or when it cannot be, the emoji stands as a
 * glyph filling about 70% of the box.
 */
@Composable
fun AnimatedEmojiImage(emoji: ServerEmoji, model: EliModel, modifier: Modifier = Modifier, shape: Shape = RectangleShape) {
    val json by produceState<String?>(null, emoji.code) {
        value = try { EmojiFiles.load(model, emoji.code) } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { null }
    }
    val composition = json?.let { rememberLottieComposition(LottieCompositionSpec.JsonString(it)).value }
    BoxWithConstraints(modifier.clip(shape).semantics { contentDescription = if (composition != null) "Анимация: ${emoji.name}" else emoji.name }, contentAlignment = Alignment.Center) {
        if (composition != null) LottieAnimation(composition, Modifier.fillMaxSize(), iterations = LottieConstants.IterateForever)
        else Text(emoji.emoji, fontSize = with(LocalDensity.current) { (minOf(maxWidth, maxHeight) * 0.7f).toSp() }, maxLines = 1)
    }
}
