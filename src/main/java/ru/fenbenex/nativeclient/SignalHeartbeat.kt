/*
 * Records the last pong time in milliseconds; alive means one within 55 seconds.
 */
package ru.fenbenex.nativeclient

internal class SignalHeartbeat(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {
    @Volatile private var received = 0L

    fun pong() { received = now() }
    fun alive(): Boolean = now() - received <= 55_000
}
