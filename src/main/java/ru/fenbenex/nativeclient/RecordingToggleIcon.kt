/*
 * Draws the content of the record button from two states owned by the caller. It only reads them,
 * so it recomposes whenever either one changes.
 */
package ru.fenbenex.nativeclient

import androidx.camera.video.Recording
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RecordingToggleIcon(
  finishing: MutableState<Boolean>,
  recording: MutableState<Recording?>,
) {
  // finishing is checked before recording. The spinner therefore shows even while a recording is
  // still held.
  if (finishing.value) {
    CircularProgressIndicator(
      modifier = Modifier.size(24.dp),
      color = Color.White,
      strokeWidth = 2.dp,
    )
  } else {
    // With no recording held, this shows a record dot. While a recording exists, it shows a stop
    // square.
    Icon(
      imageVector = if (recording.value == null) Icons.Rounded.FiberManualRecord else Icons.Rounded.Stop,
      contentDescription = if (recording.value == null) {
        "Начать запись"
      } else {
        "Завершить запись"
      },
      modifier = Modifier.size(32.dp),
    )
  }
}
