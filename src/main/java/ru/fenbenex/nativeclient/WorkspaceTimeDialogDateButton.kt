/*
 * Renders the date picker's OK button. On click it merges the picked calendar day into the stored
 * timestamp, then closes the picker.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Calendar
import java.util.TimeZone

private class WorkspaceTimeDialogDateButton(
    private val picker: DatePickerState,
    private val utc: TimeZone,
    private val at: MutableLongState,
    private val error: MutableState<String>,
    private val dateOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Remembered per picker and time zone, so recompositions reuse the same lambda.
        val onClick = remember(picker, utc) {
            {
                picker.selectedDateMillis?.let { picked ->
                    // The picker reports the date in UTC; apply it to the local time of day already chosen.
                    val selectedDate = Calendar.getInstance(utc).apply { timeInMillis = picked }
                    // Starting from the current value of at keeps its local hour and minute, and
                    // only year, month and day are replaced. For example, with at at 14:30 local,
                    // the result is the picked day at 14:30:00.000 local time.
                    val wall = Calendar.getInstance().apply {
                        timeInMillis = workspaceTimeDialogAtMillis(at)
                        set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH))
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    workspaceTimeDialogChoose(at, error, wall.timeInMillis)
                }
                // Closes the picker after the date is applied. The button is disabled while no
                // date is selected, so the let above has a value whenever the button is clicked.
                workspaceTimeDialogSetDateOpen(dateOpen, false)
            }
        }
        TextButton(
            onClick = onClick,
            enabled = picker.selectedDateMillis != null,
            content = { Text("OK") }
        )
    }
}
