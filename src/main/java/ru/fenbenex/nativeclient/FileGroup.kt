/*
 * The attachments of one message inside its bubble: one photo framed by its size or several as an
 * album (photoAlbumRows), videos by their poster (a video note is round), voice messages and other
 * audio with a player and the waveform (AudioWaveforms), and, when drawUploadArchive is set, any
 * other file as a row with its name and size. A tap opens the file through onFile, except audio,
 * which plays in place; a long press is onLong, the message menu. The measured size of a single
 * photo goes to onPhotoSize, so the bubble can follow it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun FileGroup(
    files: List<JSONObject>,
    mine: Boolean,
    model: EliModel,
    onFile: (JSONObject) -> Unit,
    onLong: () -> Unit,
    drawUploadArchive: Boolean = false,
    onPhotoSize: (Float, Float) -> Unit = { _, _ -> },
) {
    val photos = files.filter { it.optString("type").startsWith("image/") }
    val videos = files.filter { it.optString("type").startsWith("video/") }
    val audio = files.filter { it.optString("type").startsWith("audio/") }
    val others = files.filter { it !in photos && it !in videos && it !in audio }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (photos.size == 1) SinglePhoto(photos.single(), model, onFile, onLong, onPhotoSize)
        if (photos.size > 1) PhotoAlbum(photos, model, onFile, onLong)
        videos.forEach { VideoTile(it, model, onFile, onLong) }
        audio.forEach { AudioPlayerRow(it, model, onLong) }
        if (drawUploadArchive) others.forEach { FileRow(it, onFile, onLong) }
    }
}

/** The path of a smaller rendition of an attachment when it has one ("thumbnail"), else its "url". */
fun JSONObject.previewAttachmentPath(): String = stringValue("thumbnail").ifBlank { optString("url") }

/** The path of the attachment itself ("url"), for the viewer and for saving. */
fun JSONObject.originalAttachmentPath(): String = optString("url")

/** Framed by fitPhotoFrame within the bubble and 300dp of height; stored sizes win over decoded ones. */
@Composable
private fun SinglePhoto(file: JSONObject, model: EliModel, onFile: (JSONObject) -> Unit, onLong: () -> Unit, onPhotoSize: (Float, Float) -> Unit) {
    val declared = file.optDouble("width", 0.0).toFloat() to file.optDouble("height", 0.0).toFloat()
    var size by remember(file.optString("url")) { mutableStateOf(declared) }
    BoxWithConstraints {
        val frame = fitPhotoFrame(size.first, size.second, maxWidth.value, 300f)
        AsyncImage(
            model.api.url(file.previewAttachmentPath()).toString(),
            "Фото",
            Modifier.size(frame.first.dp, frame.second.dp).clip(RoundedCornerShape(16.dp)).combinedClickable(onLongClick = onLong) { onFile(file) },
            contentScale = ContentScale.Crop,
            onSuccess = { state ->
                val drawable = state.result.drawable
                resolvedPhotoDimensions(declared.first, declared.second, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())?.let {
                    size = it
                    onPhotoSize(it.first, it.second)
                }
            },
        )
    }
}

/** Rows from photoAlbumRows; photos past the sixth are counted on the last tile. */
@Composable
private fun PhotoAlbum(photos: List<JSONObject>, model: EliModel, onFile: (JSONObject) -> Unit, onLong: () -> Unit) {
    val rows = photoAlbumRows(photos.size)
    val hidden = photos.size - rows.sumOf { it.size }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth().height(if (row.size == 1) 180.dp else 120.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                row.forEach { index ->
                    Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp)).combinedClickable(onLongClick = onLong) { onFile(photos[index]) }, contentAlignment = Alignment.Center) {
                        AsyncImage(model.api.url(photos[index].previewAttachmentPath()).toString(), "Фото", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        if (hidden > 0 && index == rows.last().last()) {
                            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f)))
                            Text("+$hidden", color = Color.White, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}

/** The poster under a play mark; a video note (isVideoMessage) is a 200dp circle. */
@Composable
private fun VideoTile(file: JSONObject, model: EliModel, onFile: (JSONObject) -> Unit, onLong: () -> Unit) {
    val note = isVideoMessage(file)
    BoxWithConstraints {
        val frame = fitPhotoFrame(videoDisplayAspect(file.optDouble("width", 0.0).toFloat(), file.optDouble("height", 0.0).toFloat()), 1f, maxWidth.value, 300f)
        Box(
            (if (note) Modifier.size(200.dp).clip(CircleShape) else Modifier.size(frame.first.dp, frame.second.dp).clip(RoundedCornerShape(16.dp)))
                .background(Color.Black)
                .combinedClickable(onLongClick = onLong) { onFile(file) },
            contentAlignment = Alignment.Center,
        ) {
            videoPosterUrl(file, model.api)?.let { AsyncImage(it, "Видео", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            Icon(Icons.Rounded.PlayCircle, "Воспроизвести", Modifier.size(48.dp), tint = Color.White)
        }
    }
}

/**
 * Plays in place through the app's VoicePlayback session for the file, which this row holds
 * attached while it is shown. The bars fill with the position; until the waveform has loaded, or
 * when it cannot be, they are flat.
 */
@Composable
private fun AudioPlayerRow(file: JSONObject, model: EliModel, onLong: () -> Unit) {
    val url = file.optString("url")
    val playback = model.app.voicePlayback
    val session = remember(url) { playback.session(file) }
    DisposableEffect(session) {
        session.attachments++
        onDispose {
            session.attachments--
            playback.detached(session)
        }
    }
    val wave by produceState<AudioWave?>(null, url) {
        value = try {
            AudioWaveforms.load(model, url)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }
    val duration = session.duration.takeIf { it > 0 } ?: wave?.durationMs ?: 0L
    val progress = if (duration > 0) (session.position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    val played = LocalContentColor.current
    Row(
        Modifier.width(240.dp).clip(RoundedCornerShape(12.dp)).combinedClickable(onLongClick = onLong) { session.toggle() }.padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(40.dp).background(EliBlue, CircleShape), contentAlignment = Alignment.Center) {
            Icon(if (session.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (session.playing) "Пауза" else "Воспроизвести", tint = Color.White)
        }
        Column(Modifier.weight(1f)) {
            Text(audioAttachmentTitle(file), style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val samples = wave?.samples ?: List(32) { 0f }
            Canvas(Modifier.fillMaxWidth().height(24.dp)) {
                val step = size.width / samples.size
                samples.forEachIndexed { index, sample ->
                    val height = sample.coerceIn(0.1f, 1f) * size.height
                    val x = step * (index + 0.5f)
                    drawLine(
                        if ((index + 0.5f) / samples.size <= progress) played else played.copy(alpha = 0.35f),
                        Offset(x, (size.height - height) / 2),
                        Offset(x, (size.height + height) / 2),
                        strokeWidth = step * 0.6f,
                        cap = StrokeCap.Round,
                    )
                }
            }
            val shown = if (session.playing || session.position > 0) session.position else duration
            Text("%d:%02d".format(shown / 60_000, shown / 1000 % 60), style = MaterialTheme.typography.labelSmall, color = EliMuted)
        }
    }
}

/** Any other file: its name and size; a tap hands it to onFile to open or save. */
@Composable
private fun FileRow(file: JSONObject, onFile: (JSONObject) -> Unit, onLong: () -> Unit) {
    Row(
        Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(12.dp)).combinedClickable(onLongClick = onLong) { onFile(file) }.padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.AutoMirrored.Rounded.InsertDriveFile, null, Modifier.size(36.dp), tint = EliBlue)
        Column {
            Text(file.optString("name").ifBlank { "Файл" }, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(fileSizeLabel(file.optLong("size")), style = MaterialTheme.typography.labelSmall, color = EliMuted)
        }
    }
}
