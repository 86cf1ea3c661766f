/*
 * Shows a date field and a time field, both formatted from one shared millisecond timestamp.
 * Tapping a field sets the matching open flag to true. The caller owns all four states: this body
 * only reads the timestamp and the busy flag and writes the two open flags. The fields are stacked
 * or placed side by side, depending on the space given by the enclosing constraints scope.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

private class WorkspaceTimeDialogBody(
    private val at: androidx.compose.runtime.MutableLongState,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val dateOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val timeOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * As an extension on BoxWithConstraintsScope, this can only be invoked inside
     * BoxWithConstraints, which supplies the maxWidth used below.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Stack the fields vertically on narrow screens or with large font scaling
        val compact = maxWidth < 300.dp ||
            LocalDensity.current.fontScale > 1.25f
        // For example, 280 dp is compact, and 360 dp at a font scale of 1.3 is compact. Only 360
        // dp at 1.0 gets the side-by-side row.
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Uses the default locale's MEDIUM date style and the default time zone. Both
                // fields are disabled while busy, so taps cannot set the open flags.
                WorkspaceTimeField(
                    label = "Дата",
                    value = DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format(at.longValue),
                    icon = Icons.Rounded.Event,
                    enabled = !busy.value,
                ) { dateOpen.value = true }
                // The "HH:mm" pattern always gives 24-hour time, such as 14:05, even in locales
                // that prefer a 12-hour clock.
                WorkspaceTimeField(
                    label = "Время",
                    value = SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(at.longValue),
                    icon = Icons.Rounded.Schedule,
                    enabled = !busy.value,
                ) { timeOpen.value = true }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both boxes have weight 1f, so they split the row evenly. At 400 dp, each field
                // gets (400 − 10) / 2 = 195 dp.
                Box(modifier = Modifier.weight(1f)) {
                    WorkspaceTimeField(
                        label = "Дата",
                        value = DateFormat.getDateInstance(DateFormat.MEDIUM)
                            .format(at.longValue),
                        icon = Icons.Rounded.Event,
                        enabled = !busy.value,
                    ) { dateOpen.value = true }
                }
                Box(modifier = Modifier.weight(1f)) {
                    WorkspaceTimeField(
                        label = "Время",
                        value = SimpleDateFormat("HH:mm", Locale.getDefault())
                            .format(at.longValue),
                        icon = Icons.Rounded.Schedule,
                        enabled = !busy.value,
                    ) { timeOpen.value = true }
                }
            }
        }
    }
}
