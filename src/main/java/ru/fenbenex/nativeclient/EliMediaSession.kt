/*
 * Wraps one attached media file, described by a JSON object, in an ExoPlayer that is created on
 * first use and whose state is copied into Compose state fields for the UI. start builds the
 * player, launches a 250 ms polling loop that copies position, duration and video height, and
 * registers the player with MediaPlayback. chooseQuality switches between the original URL and
 * server-prepared HLS renditions: it polls the server until they are ready, then swaps the source
 * while keeping the position and play state. release stores the position as a bookmark, cancels
 * both jobs and frees the player, and after that start does nothing.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import org.json.JSONObject

internal class EliMediaSession(
    val context: Context,
    val api: EliApi,
    val file: JSONObject,
    val scope: CoroutineScope,
) {
    val url = api.url(file.optString("url"))
    val video = file.optString("type").startsWith("video/")
    /**
     * Null when nativeHlsRoot gives no HLS root for this URL; in that case only "original" quality
     * can be chosen, and chooseQuality reports an error for any other choice.
     */
    val hls = nativeHlsRoot(url)
    /**
     * Stays null until start builds the player, and release sets it back to null.
     */
    var player: ExoPlayer? by mutableStateOf(null)
    private var qualityJob: Job? = null
    private var progressJob: Job? = null
    private var disposed = false

    var playing by mutableStateOf(false)
    var busy by mutableStateOf(false)
    /**
     * Resumes from the position saved for this URL by an earlier release, or 0; start passes it as
     * the start position of the first media item.
     */
    var position by mutableLongStateOf(MediaPlayback.bookmarks[url.toString()] ?: 0L)
    var duration by mutableLongStateOf(0)
    var speed by mutableFloatStateOf(1f)
    var quality by mutableStateOf(if (video && hls != null) "auto" else "original")
    /**
     * Holds the quality currently being prepared by chooseQuality; the finally block resets it
     * when the job ends, fails or is cancelled.
     */
    var preparing by mutableStateOf("")
    var error by mutableStateOf("")
    var height by mutableIntStateOf(0)
    /**
     * Starts from the width and height in the file JSON, with 0.0 when missing, and is replaced by
     * the decoded size once onVideoSizeChanged reports a non-zero frame.
     */
    var videoAspect by mutableFloatStateOf(videoDisplayAspect(file.optDouble("width", 0.0).toFloat(), file.optDouble("height", 0.0).toFloat()))
    var attachments by mutableIntStateOf(0)
    /**
     * True while at least one attachment is counted.
     */
    val attached: Boolean get() = attachments > 0

    fun start(auto: Boolean = true) {
        if (disposed) return
        // While a call is active, a voice attachment will not start playing.
        if (isVoiceAttachment(file) && (context.applicationContext as? EliApplication)?.calls?.state?.value?.active == true) return
        var current = player
        val created = current == null
        if (current == null) {
            current = ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, OkHttpDataSource.Factory(api.client))))
                .build().apply {
                    // The true flag makes the player handle audio focus itself.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(if (video) C.AUDIO_CONTENT_TYPE_MOVIE else C.AUDIO_CONTENT_TYPE_SPEECH)
                            .build(),
                        true,
                    )
                    setHandleAudioBecomingNoisy(true)
                    addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(value: Boolean) {
                            playing = value
                            if (value) MediaPlayback.activate(this@apply)
                        }

                        override fun onPlaybackStateChanged(value: Int) {
                            busy = value == Player.STATE_BUFFERING
                            if (value == Player.STATE_ENDED) {
                                playing = false
                                // At the end, position is set to the full duration so the progress
                                // shows complete, even between polls.
                                position = this@apply.duration
                                if (isVoiceAttachment(file)) voicePlayback(context)?.finished(this@EliMediaSession)
                            }
                        }

                        override fun onPlayerError(errorValue: PlaybackException) {
                            busy = false
                            error = "Не удалось воспроизвести. Повторите загрузку."
                        }

                        override fun onVideoSizeChanged(value: VideoSize) {
                            if (value.width > 0 && value.height > 0) videoAspect = videoDisplayAspect(value.width.toFloat(), value.height.toFloat(), value.pixelWidthHeightRatio)
                        }
                    })
                    setMediaItem(MediaItem.fromUri(url.toString()), position)
                    prepare()
                }
            player = current
        }
        // Launched only once per session; it runs until release cancels it and overwrites position
        // every 250 ms while a player exists.
        if (progressJob == null) progressJob = scope.launch {
            while (isActive) {
                player?.let {
                    position = it.currentPosition
                    val length = it.duration
                    if (length > 0) duration = length
                    height = it.videoFormat?.height ?: 0
                }
                delay(250)
            }
        }
        // Tells the voice player that this session is now the active voice note.
        if (isVoiceAttachment(file)) voicePlayback(context)?.activated(this)
        error = ""
        MediaPlayback.activate(current)
        // After an error the player is idle and must be prepared again before play; a finished
        // item restarts from 0.
        if (current.playbackState == Player.STATE_IDLE) current.prepare()
        if (current.playbackState == Player.STATE_ENDED) current.seekTo(0)
        current.setPlaybackSpeed(speed)
        current.play()
        // Only the first start of a video with HLS switches to adaptive quality, and it does so
        // silently, so a failure only sets quality to "original" and shows no error.
        if (auto && created && video && hls != null) chooseQuality("auto", true)
    }

    fun stop() {
        player?.pause()
        player?.seekTo(0)
        position = 0
        playing = false
    }

    fun toggle() {
        if (playing) {
            // Pausing a voice note rewinds it to the start, while other media keep their position.
            if (isVoiceAttachment(file)) stop() else player?.pause()
        }
        else start()
    }

    fun seek(fraction: Float) {
        // For example, with duration 60000 ms and fraction 0.5 this seeks to 30000 ms; before the
        // first poll sets duration, every seek goes to 0.
        player?.seekTo((duration * fraction.coerceIn(0f, 1f)).toLong())
    }

    fun changeSpeed(value: Float) {
        speed = value
        player?.setPlaybackSpeed(value)
    }

    // Polls the server until the requested rendition is prepared.
    private suspend fun waitReady(value: String, complete: Boolean) {
        val root = hls ?: throw IllegalStateException("Качество недоступно для этого файла")
        // Allows up to 90 polls 900 ms apart, roughly 81 seconds plus request time, before giving
        // up; ensureActive ends the loop early if the quality job is cancelled.
        repeat(90) {
            coroutineContext.ensureActive()
            val status = api.request(root.resolve("$value/prepare")!!.toString())
            // When complete is true, the rendition must also report complete, not only ready.
            if (status.optBoolean("ready") && (!complete || status.optBoolean("complete"))) return
            delay(900)
        }
        throw IllegalStateException("Сервер ещё готовит выбранное качество")
    }

    private fun replaceSource(uri: String, mime: String? = null) {
        val current = player ?: return
        error = ""
        // Position and playWhenReady are read before setMediaItem, so the new source resumes at
        // the same point and in the same play or pause state.
        val resumePosition = current.currentPosition
        val wasPlaying = current.playWhenReady
        current.setMediaItem(MediaItem.Builder().setUri(uri).apply { mime?.let(::setMimeType) }.build(), resumePosition)
        current.prepare()
        current.playWhenReady = wasPlaying
    }

    fun chooseQuality(value: String, silent: Boolean = false) {
        // Any value outside these four is ignored.
        if (value !in listOf("auto", "360", "720", "original")) return
        // A newer choice cancels a quality switch that is still pending, so only the latest choice
        // is applied.
        qualityJob?.cancel()
        qualityJob = scope.launch {
            preparing = value
            error = ""
            try {
                // Passes false so that creating the player here does not start a second, automatic
                // quality switch.
                if (player == null) start(false)
                if (value == "original") {
                    replaceSource(url.toString())
                    quality = value
                    return@launch
                }
                val root = hls ?: throw IllegalStateException("Для этого файла доступен оригинал")
                waitReady(if (value == "auto") "360" else value, true)
                // Adaptive playback waits until both the 360 and 720 renditions are complete, then
                // loads the master playlist.
                if (value == "auto") waitReady("720", true)
                val source = root.resolve(if (value == "auto") "master.m3u8" else "$value/index.m3u8")!!
                replaceSource(source.toString(), "application/x-mpegURL")
                quality = value
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a replaced job ends quietly and does not show
                // an error.
                throw error
            } catch (error: Exception) {
                if (silent) quality = "original" else this@EliMediaSession.error = userFacingError(error)
            } finally {
                preparing = ""
            }
        }
    }

    fun release() {
        // The position is saved before the player is released, so a later session for the same URL
        // resumes from there.
        player?.let { MediaPlayback.bookmarks.put(url.toString(), it.currentPosition) }
        // Once this is set, start returns at once, so this session never builds a new player.
        disposed = true
        qualityJob?.cancel()
        progressJob?.cancel()
        player?.let {
            MediaPlayback.detach(it)
            it.release()
        }
        player = null
    }
}

/** The app's voice-message player, which tracks the session playing a voice note. */
private fun voicePlayback(context: Context): VoicePlayback? = (context.applicationContext as? EliApplication)?.voicePlayback
