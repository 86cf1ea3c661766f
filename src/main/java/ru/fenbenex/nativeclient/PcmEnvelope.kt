/*
 * Reduces a stream of float PCM samples to a waveform: add keeps the absolute peak of each window
 * of windowSamples samples, and finish flushes any partial window and scales the peaks into bars.
 */
package ru.fenbenex.nativeclient

import kotlin.math.abs
import kotlin.math.max

class PcmEnvelope(private val windowSamples: Int) {
    private val values = mutableListOf<Float>()
    private var peak = 0f
    private var count = 0

    fun add(sample: Float) {
        // Non-finite samples count as silence, and peaks are clamped to 0..1.
        val value = sample.takeIf(Float::isFinite) ?: 0f
        peak = max(peak, abs(value).coerceIn(0f, 1f))
        count += 1
        if (count >= windowSamples.coerceAtLeast(1)) {
            values += peak
            peak = 0f
            count = 0
        }
    }

    // Downsamples the collected window peaks to `bars` values normalized to the loudest peak.
    fun finish(bars: Int = 64): List<Float> {
        if (count > 0) {
            values += peak
            count = 0
            peak = 0f
        }
        if (values.isEmpty()) return emptyList()
        // The 0.001 floor keeps an all-silent recording from dividing by zero.
        val maxValue = (values.maxOrNull() ?: 1f).coerceAtLeast(0.001f)
        return (0 until bars).map { index ->
            val start = index * values.size / bars
            // For 10 peaks and 4 bars the ranges are 0-2, 2-5, 5-7 and 7-10.
            val end = ((index + 1) * values.size / bars).coerceAtLeast(start + 1).coerceAtMost(values.size)
            (values.subList(start.coerceAtMost(values.lastIndex), end).maxOrNull() ?: 0f) / maxValue
        }
    }
}
