/*
 * Holds the single active EliMediaSession in Compose state, so composables that read active
 * recompose whenever it is replaced or cleared. MediaFullscreenOverlay shows that session's video
 * over the whole screen.
 */
package ru.fenbenex.nativeclient

import android.content.pm.ActivityInfo
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

internal object MediaOverlay {
    private val activeState = mutableStateOf<EliMediaSession?>(null)
    var active: EliMediaSession?
        get() = activeState.value
        set(value) { activeState.value = value }
}

/**
 * The active session's video full screen, turned to landscape while shown when the video is wider
 * than tall (MediaOrientationDisposable puts the previous orientation back): back, the quality
 * and speed menu, and the playback controls. Closing clears MediaOverlay.active.
 */
@Composable
internal fun MediaFullscreenOverlay(model: EliModel) {
    val active = MediaOverlay.active ?: return
    val session = attachedSession(active.file, model)
    val activity = LocalActivity.current
    DisposableEffect(session, session.videoAspect > 1f) {
        val previous = activity?.requestedOrientation
        if (session.videoAspect > 1f) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        MediaOrientationDisposable(previous, activity)
    }
    val menu = remember { mutableStateOf(false) }
    Dialog({ MediaOverlay.active = null }, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            PlayerSurface(session, Modifier.align(Alignment.Center), true)
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ MediaOverlay.active = null }) { CloseVideoIcon() }
                    Spacer(Modifier.weight(1f))
                    Box {
                        IconButton({ menu.value = true }) { QualitySpeedIcon() }
                        DropdownMenu(menu.value, { menu.value = false }) {
                            // Renditions other than the original exist only for videos the server
                            // prepares as HLS.
                            if (session.hls != null) listOf("auto" to "Авто", "360" to "360p", "720" to "720p", "original" to "Оригинал").forEach { (value, label) ->
                                DropdownMenuItem({ Text(if (session.quality == value) "✓ $label" else label) }, { menu.value = false; session.chooseQuality(value) })
                            }
                            listOf(1f, 1.5f, 2f).forEach { speed ->
                                DropdownMenuItem({ Text((if (session.speed == speed) "✓ " else "") + "Скорость ${speed.toString().removeSuffix(".0")}×") }, { menu.value = false; session.changeSpeed(speed) })
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                PlaybackControls(session)
            }
        }
    }
}
