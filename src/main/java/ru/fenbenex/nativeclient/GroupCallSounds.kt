/*
 * Plays group-call audio cues only while the enabled callback returns true. Waiting delegates to
 * an OutgoingCallTone, invites play the default system ringtone until stopped or a 45-second job
 * ends it, and events play short beeps. The ringtone and generator are single slots that the stop
 * methods and delayed release jobs clear, all on the shared scope.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Group-call audio cues: a ringback tone while waiting for a peer, a system ringtone for an
 * incoming invite, and a one-shot ToneGenerator beep for call events.
 *
 * Every method that starts a sound is a silent no-op when [enabled] reports false.
 */
class GroupCallSounds(
    private val context: Context,
    private val scope: CoroutineScope,
    private val enabled: () -> Boolean,
) {
    private val waiting = OutgoingCallTone(scope)
    private var incoming: Ringtone? = null
    private var incomingJob: Job? = null
    private var generator: ToneGenerator? = null
    private var release: Job? = null
    private var lastEvent = ""
    /**
     * Kind and elapsed-realtime time of the last played beep, used to suppress repeats.
     */
    private var lastAt = 0L

    /** Caller waiting for the callee to answer. */
    fun waitForPeer() {
        if (enabled()) waiting.start()
    }

    fun stopWaiting() = waiting.stop()

    /** Looping system ringtone for an incoming group invite, auto-stopped after 45 s. */
    fun incoming() {
        // A second invite while one is ringing is ignored, so only one ringtone and one timeout
        // job exist at a time.
        if (!enabled() || incoming != null) return
        incoming = runCatching { RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)) }.getOrNull()
        // Looping can only be set from Android P on; earlier versions play the ringtone once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) incoming?.isLooping = true
        runCatching { incoming?.play() }
        incomingJob = scope.launch {
            delay(45_000L)
            stopIncoming()
        }
    }

    fun stopIncoming() {
        incomingJob?.cancel()
        incomingJob = null
        runCatching { incoming?.stop() }
        incoming = null
    }

    /** One-shot ToneGenerator beep; the same kind is not repeated within 2.5 s. */
    fun event(kind: String) {
        if (!enabled()) return
        val now = SystemClock.elapsedRealtime()
        // Example: "lost" at 10000 ms and again at 12000 ms is dropped because 2000 < 2500, while
        // another kind or a repeat at 12500 ms plays.
        if (kind == lastEvent && now - lastAt < 2_500L) return
        lastEvent = kind
        lastAt = now
        release?.cancel()
        runCatching {
            generator?.stopTone()
            generator?.release()
        }
        // A fresh generator per cue, released shortly after it plays.
        generator = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 45) }.getOrNull()
        val cue = when (kind) {
            "joined" -> ToneGenerator.TONE_PROP_BEEP2
            "lost" -> ToneGenerator.TONE_PROP_NACK
            "restored", "connected" -> ToneGenerator.TONE_PROP_ACK
            "left" -> ToneGenerator.TONE_PROP_BEEP
            else -> ToneGenerator.TONE_SUP_BUSY
        }
        // Ended beeps last 300 ms and the rest 180 ms, both shorter than the 400 ms release delay.
        val len = if (kind == "ended") 300 else 180
        runCatching { generator?.startTone(cue, len) }
        // The release job frees this generator only if no later cue has replaced it, so a newer
        // beep is not cut off.
        val owned = generator
        release = scope.launch {
            delay(400L)
            if (generator === owned) {
                runCatching { owned?.release() }
                generator = null
            }
        }
    }

    fun stop() {
        stopWaiting()
        stopIncoming()
    }
}
