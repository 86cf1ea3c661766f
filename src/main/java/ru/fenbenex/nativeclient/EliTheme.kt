/*
 * The app theme: a Material3 colour scheme for the dark and the light look, built from the colours
 * of ThemeCard and the message bubble palettes, plus the colour tokens the screens use. The blue
 * accent is the same in both looks; panel, background, text, muted and warning follow the current
 * MaterialTheme, so they are @Composable getters and need a composable context.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

val eliBlue = Color(0xFF168BBD)
@get:JvmName("getEliBlueAlias") val EliBlue get() = eliBlue
val eliAccent get() = eliBlue
@get:JvmName("getEliAccentAlias") val EliAccent get() = eliBlue
val AccentBlue get() = eliBlue
val ContentOnBlue = Color.White

val eliPanel: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface
@get:JvmName("getEliPanelAlias") val EliPanel: Color @Composable @ReadOnlyComposable get() = eliPanel
val eliBackground: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.background
@get:JvmName("getEliBackgroundAlias") val EliBackground: Color @Composable @ReadOnlyComposable get() = eliBackground
val eliText: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onBackground
val eliMuted: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
@get:JvmName("getEliMutedAlias") val EliMuted: Color @Composable @ReadOnlyComposable get() = eliMuted

/** Amber: light on the dark look, dark on the light one (the same pair as the calendar cards). */
val eliWarning: Color @Composable @ReadOnlyComposable
    get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color(0xFFFFC471) else Color(0xFF8C5705)
val EliWarn: Color @Composable @ReadOnlyComposable get() = eliWarning

object EliPalette {
    val Muted: Color @Composable @ReadOnlyComposable get() = eliMuted
    val Danger: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.error
}

private val EliDarkColors = darkColorScheme(
    primary = eliBlue, onPrimary = Color.White, secondary = Color(0xFF25BADE), onSecondary = Color(0xFF03070E),
    background = Color(0xFF070D18), onBackground = Color(0xFFE3F1FF),
    surface = Color(0xFF111B29), onSurface = Color(0xFFE3F1FF),
    surfaceVariant = Color(0xFF1B293D), onSurfaceVariant = Color(0xFFAFC0D5),
    surfaceContainerLowest = Color(0xFF070D18), surfaceContainerLow = Color(0xFF111B29), surfaceContainer = Color(0xFF111B29),
    surfaceContainerHigh = Color(0xFF172233), surfaceContainerHighest = Color(0xFF1B293D),
    outline = Color(0xFF34465C), outlineVariant = Color(0xFF20334A), error = Color(0xFFEF777F), onError = Color(0xFF03070E),
)

private val EliLightColors = lightColorScheme(
    primary = eliBlue, onPrimary = Color.White, secondary = Color(0xFF09699E), onSecondary = Color.White,
    background = Color(0xFFF3F8FF), onBackground = Color(0xFF203549),
    surface = Color.White, onSurface = Color(0xFF17263B),
    surfaceVariant = Color(0xFFE2E9F1), onSurfaceVariant = Color(0xFF486078),
    surfaceContainerLowest = Color.White, surfaceContainerLow = Color(0xFFF2F8FF), surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White, surfaceContainerHighest = Color(0xFFE2E9F1),
    outline = Color(0xFFB3C6DE), outlineVariant = Color(0xFFD5DFE9), error = Color(0xFFB52C3A), onError = Color.White,
)

@Composable
fun EliTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) EliDarkColors else EliLightColors, content = content)
}
