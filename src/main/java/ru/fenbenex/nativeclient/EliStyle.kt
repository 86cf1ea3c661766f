/*
 * Shared Compose styling and widgets for the client: a blue gradient brush, a modifier that draws
 * a glowing outline over any content, a logo that follows the theme, a bottom navigation bar,
 * theme preview cards, a privacy option row with a choice dialog, and a one-line peer status
 * label. The gradient feeds neonOutline, which the navigation bar and theme cards apply with the
 * same shape they pass to their Surface, so the glow follows the Surface's corners. EliLogo and
 * PeerStatus pick dark or light variants from the luminance of the theme background, treating
 * values under 0.5 as dark.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Three-stop brush from deep blue to pale cyan; with no start or end given, linearGradient runs
 * diagonally from the top-left to the bottom-right of the area being drawn.
 */
val EliLogoGradient = Brush.linearGradient(
    colors = listOf(
        Color(0xFF2089E8),
        Color(0xFF24BEE0),
        Color(0xFF72DCFA)
    )
)

/** Рисует содержимое и поверх него светящийся контур в три слоя. */
fun Modifier.neonOutline(
    shape: Shape,
    brush: Brush = EliLogoGradient,
    strength: Float = 1f
): Modifier = drawWithCache {
    // The outline is built in the cache block, so plain redraws reuse it and it is rebuilt only
    // when the size or other cache inputs change.
    val outline = shape.createOutline(size, layoutDirection, this)
    onDrawWithContent {
        // Content is drawn first so the strokes land on top of it instead of being covered.
        drawContent()
        // The strokes go from widest and faintest to narrowest and strongest. At strength 1 their
        // alphas are 0.055, 0.12 and 0.65, so the 8 dp and 4 dp halos fade around a sharp 1 dp
        // line; at strength 0.30 they drop to about 0.017, 0.036 and 0.195. Strokes are centred on
        // the outline, so half of each width falls outside the bounds.
        drawOutline(
            outline = outline,
            brush = brush,
            alpha = strength * 0.055f,
            style = Stroke(8.dp.toPx())
        )
        drawOutline(
            outline = outline,
            brush = brush,
            alpha = strength * 0.12f,
            style = Stroke(4.dp.toPx())
        )
        drawOutline(
            outline = outline,
            brush = brush,
            alpha = strength * 0.65f,
            style = Stroke(1.dp.toPx())
        )
    }
}

@Composable
fun EliBrand() {
    // A fixed 60 by 54 dp box; ContentScale.Fit in EliLogo keeps the image's aspect ratio inside
    // it.
    EliLogo(Modifier.size(60.dp, 54.dp))
}

@Composable
fun EliLogo(modifier: Modifier = Modifier) {
    // Darkness is read from the background colour, so any background with luminance below 0.5 gets
    // the dark asset.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    Image(
        painter = painterResource(
            if (dark) R.drawable.eli_logo_dark else R.drawable.eli_logo_light
        ),
        contentDescription = "ELi",
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

@Composable
fun EliBottomNavigation(
    selected: Int,
    missed: Int,
    onSelect: (Int) -> Unit
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Keeps the newest onSelect reachable through choose.value across recompositions, even if the
    // caller passes a new lambda each time.
    val choose = rememberUpdatedState(onSelect)
    val shape = RoundedCornerShape(27.dp)
    // The four labels and four icons are listed in the same tab order.
    val labels = listOf("Чаты", "Звонки", "Настройки", "Профиль")
    val icons = listOf(
        Icons.Rounded.ChatBubbleOutline,
        Icons.Rounded.Call,
        Icons.Rounded.Settings,
        Icons.Rounded.AccountCircle
    )
    // Height is the larger of 74 dp and a text-based estimate: 24 dp of padding, plus a 16 sp
    // label converted with the current density, plus 35 dp. At font scale 1 the estimate is 75 dp
    // and wins; at scale 1.3 it is about 79.8 dp; at scales well below 1 the fixed 74 dp applies.
    val height = maxOf(
        66.dp + 8.dp,
        12.dp * 2 + with(density) { (16.sp).toDp() } + 35.dp
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .neonOutline(shape),
        shape = shape,
        color = eliPanel
    ) {
        // The 6 dp padding leaves the content 12 dp shorter than height on each axis it applies
        // to.
        BoxWithConstraints(Modifier.height(height).padding(6.dp)) {
            // Content is called with the EliBottomNavigationContent instance as its receiver,
            // inside the BoxWithConstraints scope.
            with(EliBottomNavigationContent(
                density = density,
                selectedTab = selected,
                choose = choose,
                labels = labels,
                measurer = measurer,
                missed = missed,
                icons = icons
            )) { Content() }
        }
    }
}

@Composable
fun ThemeCard(
    dark: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // Fixed colours rather than theme colours, so each card previews its own theme whatever theme
    // is active.
    val background = if (dark) Color(0xFF070D18) else Color(0xFFF3F8FF)
    val foreground = if (dark) Color(0xFFE3F1FF) else Color(0xFF203549)
    val shape = RoundedCornerShape(22.dp)
    // Selection shows as full glow versus 30% glow, plus the check icon.
    Surface(
        modifier = modifier
            .neonOutline(shape, strength = if (selected) 1f else 0.30f)
            .clickable(onClick = onClick),
        shape = shape,
        color = background
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (dark) Icons.Rounded.DarkMode else Icons.Rounded.LightMode,
                    null,
                    tint = foreground
                )
                // The weighted spacer pushes the check icon to the right edge.
                Spacer(Modifier.weight(1f))
                if (selected) {
                    Icon(Icons.Rounded.CheckCircle, "Выбрана", tint = Color(0xFF25BADE))
                }
            }
            // Two placeholder pills sit at top-start and bottom-end of a 58 dp box, leaving 10 dp
            // vertically between the two 24 dp pills. The lower pill keeps the same accent colour
            // in both themes.
            Box(Modifier.fillMaxWidth().height(58.dp)) {
                Surface(
                    Modifier.width(68.dp).height(24.dp).align(Alignment.TopStart),
                    shape = RoundedCornerShape(12.dp),
                    color = if (dark) Color(0xFF1B293D) else Color.White
                ) {}
                Surface(
                    Modifier
                        .width(83.dp)
                        .height(24.dp)
                        .align(Alignment.BottomEnd),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF168BBD)
                ) {}
            }
            Text(
                if (dark) "Тёмная" else "Светлая",
                color = foreground,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

@Composable
fun PrivacySetting(
    icon: ImageVector,
    title: String,
    value: String,
    choices: List<Pair<String, String>>,
    onChange: (String) -> Unit
) {
    // Dialog visibility is remembered local state, so it is lost if this composable leaves the
    // composition.
    var choosing by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    Surface(
        Modifier
            .fillMaxWidth()
            .clickable { choosing = true },
        shape = shape,
        color = eliPanel
    ) {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = eliBlue)
            Column(Modifier.weight(1f)) {
                Text(title)
                // Shows the caption whose id equals value. When nothing matches, including when
                // choices is empty, the fixed text "Мои контакты" is shown instead.
                Text(
                    choices.firstOrNull { it.first == value }?.second ?: "Мои контакты",
                    color = eliBlue,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(Icons.Rounded.ChevronRight, null, tint = eliMuted)
        }
    }
    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = { TextButton({ choosing = false }) { Text("Готово") } },
            title = { Text(title) },
            text = {
                Column {
                    // Tapping the row and tapping the radio both report the id and close the
                    // dialog, even when the id is already the current value. The radio only moves
                    // once the caller recomposes with the new value.
                    choices.forEach { (id, caption) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onChange(id)
                                    choosing = false
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = value == id,
                                onClick = {
                                    onChange(id)
                                    choosing = false
                                }
                            )
                            Text(caption, Modifier.padding(start = 6.dp))
                        }
                    }
                }
            }
        )
    }
}

@Composable
fun PeerStatus(
    chat: Chat,
    typing: Boolean = false,
    style: TextStyle = MaterialTheme.typography.bodySmall
) {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Groups never count as online, whatever their data holds; optBoolean gives false when the key
    // is absent.
    val online = !chat.group && chat.data.optBoolean("online")
    // Colour priority is typing first, then online, then muted.
    val color = when {
        typing -> Color(if (dark) 0xFF65D4FF else 0xFF006CA4)
        online -> Color(if (dark) 0xFF65E6A3 else 0xFF14753F)
        else -> eliMuted
    }
    // Text priority differs from colour priority: a typing service peer keeps the service label
    // but gets the typing colour. optString gives an empty, blank string for a missing
    // favorite_owner, and optDouble gives NaN for a missing last_seen.
    val text = when {
        isEliServicePeer(chat.data) -> "Сервисные сообщения"
        typing -> "Печатает…"
        chat.data.optString("favorite_owner").isNotBlank() -> "Личный диалог"
        chat.group -> "Групповой чат"
        online -> "В сети"
        else -> lastSeenLabel(chat.data.optDouble("last_seen"))
    }
    Text(
        text = text,
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = style.copy(
            shadow = if (online || typing) {
                Shadow(
                    color = color.copy(alpha = 0.28f),
                    blurRadius = 5f
                )
            } else {
                null
            }
        )
    )
}
