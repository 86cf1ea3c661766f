package ru.fenbenex.nativeclient

import kotlinx.coroutines.flow.first

/**
 * Suspends until the signal link reports that it is connected again.
 */
suspend fun CallEngine.awaitRecovered(): Boolean =
    signal.connected.first { it }
