/*
 * Holds a list of float samples together with a duration in milliseconds.
 */
package ru.fenbenex.nativeclient

data class AudioWave(val samples: List<Float>, val durationMs: Long)
