/*
 * Lays out a four-tab bottom navigation bar that fits each label to its cell, draws a highlight
 * that follows the finger while pressed, and selects a tab on release or click. Content first
 * picks a label variant per tab by measuring text with the shared TextMeasurer. It then sizes the
 * bar from the tallest label. The pressX state links the gesture handler to the highlight offset
 * and to the colours of each tab. The tab the user chooses is reported only through the choose
 * callback, and selectedTab decides the resting highlight.
 */
package ru.fenbenex.nativeclient

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds everything one composition of the bar needs; choose is wrapped in State so the running
 * gesture coroutine always calls the latest callback without being restarted.
 */
internal class EliBottomNavigationContent(
    private val density: Density,
    private val labels: List<String>,
    private val selectedTab: Int,
    private val choose: State<(Int) -> Unit>,
    private val measurer: TextMeasurer,
    private val missed: Int,
    private val icons: List<ImageVector>
) {
    /**
     * Needs labels to have between one and four entries: mediumLabels and shortLabels are indexed
     * by tab position, and maxOf below throws on an empty list.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The highlight width and its offsets assume four tabs, while the Row gives each column an
        // equal share of maxWidth, so the two only line up when there are exactly four labels.
        val itemWidth = maxWidth / 4
        val mediumLabels = listOf("Чаты", "Звонки", "Настр.", "Профиль")
        val shortLabels = listOf("Чаты", "Звон.", "Настр.", "Проф.")
        val readableLabelStyle = TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
        // Reserves 8dp of each cell for padding; coerceAtLeast(1) keeps the constraint positive
        // when a cell is narrower than 8dp.
        val cellInnerPx = with(density) { (itemWidth - 8.dp).roundToPx() }.coerceAtLeast(1)

        // Pick the first label variant that fits the cell in two lines, falling back to the shortest one.
        val labelRenders = labels.mapIndexed { i, full ->
            val candidates = listOf(full, mediumLabels[i], shortLabels[i]).distinct()
            // Candidates run from longest to shortest, and distinct() skips measuring a duplicate,
            // for example when the full label already equals the medium one.
            val picked = candidates.firstOrNull {
                !measurer.measure(
                    text = it,
                    style = readableLabelStyle,
                    softWrap = true,
                    maxLines = 2,
                    constraints = Constraints(maxWidth = cellInnerPx),
                ).hasVisualOverflow
            }
                ?: candidates.last()
            // Every tab gets the same style; only the text varies.
            picked to readableLabelStyle
        }
        // The bar height follows the tallest chosen label, so all cells share one label slot
        // height.
        val labelBlockHeight = labelRenders.maxOf { (l, st) ->
            measurer.measure(
                text = l,
                style = st,
                softWrap = true,
                maxLines = 2,
                constraints = Constraints(maxWidth = cellInnerPx),
            ).size.height
        }
        val labelSlotExtra = with(density) { labelBlockHeight.toDp() }
        // Adds 38dp for the icon, gaps and padding, with 54dp as the floor; a two-line label of
        // 28dp gives 66dp.
        val totalNavHeight = maxOf(54.dp, labelSlotExtra + 20.dp + 18.dp)
        val totalW = maxWidth
        val totalWpx = with(density) { totalW.toPx() }
        val pressX = remember { mutableStateOf<Float?>(null) }
        // While a finger is down, the tab under it is drawn as selected, even before the parent
        // updates selectedTab.
        val indexForVisual = pressX.value?.let { x -> navigationIndex(x, totalWpx) } ?: selectedTab
        // A 30ms tween lets the highlight track the finger almost instantly, while 180ms eases it
        // into place after a selection.
        val indicatorDuration = if (pressX.value != null) 30 else 180
        val indicatorStart by animateDpAsState(
            targetValue = pressX.value?.let { x ->
                val raw = x - totalWpx / 8f
                // Clamps the start so the highlight stays on the bar; a touch at x=390 gives
                // 340px, which is clamped to 300px.
                val maxStart = totalWpx * (3f / 4f)
                with(density) { raw.coerceIn(0f, maxStart).toDp() }
            } ?: (itemWidth * selectedTab),
            animationSpec = tween(durationMillis = indicatorDuration),
            label = "Navigation highlight",
        )
        val navRight = RoundedCornerShape(16.dp)
        Box(
            Modifier
                .fillMaxWidth()
                .height(totalNavHeight)
                .pointerInput(totalWpx) {
                    // Track the finger so the highlight follows it, then select the tab under it on release.
                    awaitEachGesture {
                        // requireUnconsumed = false lets this parent see presses that the
                        // clickable columns inside it also handle.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var lastX = down.position.x
                        pressX.value = lastX
                        while (true) {
                            // Ends the gesture when the original pointer drops out of the event,
                            // as well as when it is lifted.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            lastX = change.position.x
                            pressX.value = lastX
                        }
                        // Clearing pressX before choosing returns the visuals to selectedTab and
                        // the slower animation.
                        pressX.value = null
                        // The tab is chosen from the last tracked position, so sliding the finger
                        // to another tab and releasing there selects that tab.
                        choose.value(navigationIndex(lastX, totalWpx))
                    }
                },
        ) {
            // The highlight is drawn before the Row, so it sits behind the icons and labels.
            Box(
                Modifier
                    .offset(x = indicatorStart)
                    .width(itemWidth)
                    .fillMaxHeight()
                    .clip(navRight)
                    .background(EliBlue.copy(alpha = 0.18f))
                    .neonOutline(shape = navRight, strength = 0.45f),
            )
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                labels.forEachIndexed { index, fullLabel ->
                    val (label, labelTextStyle) = labelRenders[index]
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(navRight)
                            .semantics {
                                // Announces the full label even when a shortened one is shown.
                                contentDescription = fullLabel
                                selected = indexForVisual == index
                                role = Role.Tab
                            }
                            .clickable { choose.value(index) }
                            .padding(horizontal = 2.dp, vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                    ) {
                        // Only the tab at index 1 carries a badge, and only when missed is
                        // positive; counts above 99 show as 99+.
                        BadgedBox(
                            badge = {
                                if (index == 1 && missed > 0) {
                                    Badge(containerColor = EliWarn, contentColor = ContentOnBlue) {
                                        Text(if (missed > 99) "99+" else missed.toString())
                                    }
                                }
                            },
                        ) {
                            // No description, because the column's semantics already name the tab.
                            Icon(
                                icons[index],
                                contentDescription = null,
                                tint = if (indexForVisual == index) EliBlue else EliMuted,
                            )
                        }
                        // Its semantics are cleared so screen readers do not repeat or read the
                        // shortened label. Ellipsis still applies if even the shortest variant
                        // overflows two lines.
                        Text(
                            text = label,
                            modifier = Modifier.clearAndSetSemantics { },
                            color = if (indexForVisual == index) EliBlue else EliMuted,
                            fontWeight = if (indexForVisual == index) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 2,
                            style = labelTextStyle,
                        )
                    }
                }
            }
        }
    }
}
