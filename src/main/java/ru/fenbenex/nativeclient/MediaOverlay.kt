/*
 * Holds the single active EliMediaSession in Compose state, so composables that read active
 * recompose whenever it is replaced or cleared.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.mutableStateOf

internal object MediaOverlay {
    private val activeState = mutableStateOf<EliMediaSession?>(null)
    var active: EliMediaSession?
        get() = activeState.value
        set(value) { activeState.value = value }
}
