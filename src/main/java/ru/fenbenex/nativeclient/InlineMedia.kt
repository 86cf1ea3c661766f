/*
 * A video or audio file played in place, and the card of any other file, as the media viewer's
 * pages show them. Playback goes through the app's session for the file (VoicePlayback.session),
 * which is held attached while shown, the same way the bubbles' audio rows hold theirs.
 */
package ru.fenbenex.nativeclient

import android.view.TextureView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * A video's picture above its controls, or an audio file's controls alone: play/pause, the
 * position with a seek bar and, for a video, the button that opens it full screen
 * (MediaOverlay, shown by MediaFullscreenOverlay). A tap on the picture is onOpen.
 */
@Composable
internal fun InlineMedia(item: JSONObject, model: EliModel, onOpen: () -> Unit, fillWidth: Boolean = false) {
    val session = attachedSession(item, model)
    Column(if (fillWidth) Modifier.fillMaxWidth() else Modifier.width(280.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (session.video) PlayerSurface(session, Modifier.fillMaxWidth().clickable(onClick = onOpen), MediaOverlay.active !== session)
        else Text(audioAttachmentTitle(item), color = Color.White, style = MaterialTheme.typography.titleMedium)
        PlaybackControls(session) {
            if (session.video) IconButton({ MediaOverlay.active = session }) { Icon(Icons.Rounded.Fullscreen, "Во весь экран", tint = Color.White) }
        }
    }
}

/** The app's session for the file, counted as attached while this is shown and let go after. */
@Composable
internal fun attachedSession(item: JSONObject, model: EliModel): EliMediaSession {
    val playback = model.app.voicePlayback
    val session = remember(item.optString("url")) { playback.session(item) }
    DisposableEffect(session) {
        session.attachments++
        onDispose {
            session.attachments--
            // A video stops once nothing shows it; voice and audio play on under their controls.
            if (session.video && !session.attached) session.stop()
            playback.detached(session)
        }
    }
    return session
}

/** The session's picture, kept at the video's aspect; only an attached surface gets the frames. */
@Composable
internal fun PlayerSurface(session: EliMediaSession, modifier: Modifier, attach: Boolean) {
    AndroidView(
        factory = ::TextureView,
        modifier = modifier.aspectRatio(session.videoAspect),
        update = { view -> if (attach) session.player?.setVideoTextureView(view) },
        onRelease = { view -> session.player?.clearVideoTextureView(view) },
    )
}

/** Play/pause, the seek bar and position, the error if playback failed, and any extra buttons. */
@Composable
internal fun PlaybackControls(session: EliMediaSession, extra: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        IconButton(session::toggle) {
            if (session.busy) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
            else Icon(if (session.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (session.playing) "Пауза" else "Воспроизвести", tint = Color.White)
        }
        Slider(if (session.duration > 0) session.position.toFloat() / session.duration else 0f, session::seek, Modifier.weight(1f), enabled = session.duration > 0)
        Text("%d:%02d".format(session.position / 60_000, session.position / 1000 % 60), color = Color.White, style = MaterialTheme.typography.labelSmall)
        extra()
    }
    if (session.error.isNotBlank()) Text(session.error, color = eliWarning, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
}

/** Any other file: its icon, name and size; the viewer's save button below saves it. */
@Composable
internal fun AttachmentCard(item: JSONObject, model: EliModel) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.AutoMirrored.Rounded.InsertDriveFile, null, Modifier.size(64.dp), tint = EliBlue)
        Text(item.optString("name").ifBlank { "Файл" }, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(fileSizeLabel(item.optLong("size")), color = EliMuted, style = MaterialTheme.typography.labelMedium)
    }
}
