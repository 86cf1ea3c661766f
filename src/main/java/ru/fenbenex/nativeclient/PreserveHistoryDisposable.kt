/*
 * The dispose step of an effect that set anchor as the model's history viewport callback.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult

internal class PreserveHistoryDisposable(
    private val model: EliModel,
    private val anchor: Function1<Int?, Unit>,
) : DisposableEffectResult {
    // Only clears the viewport anchor if it is still the one registered here.
    override fun dispose() {
        // The check is by identity, so a newer anchor set by a later effect stays in place.
        if (model.preserveHistoryViewport === anchor) {
            model.preserveHistoryViewport = null
        }
    }
}
