/*
 * The bar of the voice message playing now (VoicePlayback.active), shown over the top of the
 * screen while one is active, wherever the user goes in the app.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Play/pause (a voice message rewinds instead of pausing), the title and position, the speed
 * (1×, 1.5×, 2× in turn) and stop, which ends playback and hides the bar.
 */
@Composable
internal fun VoicePlaybackControls(app: EliApplication) {
    val session = app.voicePlayback.active ?: return
    Box(Modifier.fillMaxSize().statusBarsPadding().padding(top = 64.dp, start = 12.dp, end = 12.dp), contentAlignment = Alignment.TopCenter) {
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), eliPanel, shadowElevation = 4.dp) {
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                EliIcon(if (session.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (session.playing) "Пауза" else "Воспроизвести", session::toggle)
                Column(Modifier.weight(1f)) {
                    Text(audioAttachmentTitle(session.file), style = MaterialTheme.typography.labelMedium, maxLines = 1)
                    Text("%d:%02d".format(session.position / 60_000, session.position / 1000 % 60), style = MaterialTheme.typography.labelSmall, color = eliMuted)
                }
                TextButton({ session.changeSpeed(when (session.speed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }) }) { Text("${session.speed.toString().removeSuffix(".0")}×") }
                EliIcon(Icons.Rounded.Close, "Остановить", app.voicePlayback::stop)
            }
        }
    }
}
