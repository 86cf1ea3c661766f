/*
 * Plays a repeating ringback tone on the voice-call stream: start builds one ToneGenerator and
 * launches ringbackCadence with it in the given scope, and stop cancels that job and releases the
 * generator.
 */
package ru.fenbenex.nativeclient

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class OutgoingCallTone(private val scope: CoroutineScope) {
    private var tone: ToneGenerator? = null
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true) return
        // If the generator can't be created, start returns without a job, so no tone plays.
        val generator = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65) }.getOrNull() ?: return
        tone = generator
        job = scope.launch {
            ringbackCadence(
                play = { runCatching { generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1500) } },
                stop = { runCatching { generator.stopTone() } },
            )
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        runCatching { tone?.stopTone() }
        runCatching { tone?.release() }
        tone = null
    }
}
