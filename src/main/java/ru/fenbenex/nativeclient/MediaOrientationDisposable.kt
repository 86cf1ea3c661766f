/*
 * Restores the activity's saved requested orientation when a Compose disposable effect is
 * disposed.
 */
package ru.fenbenex.nativeclient

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class MediaOrientationDisposable(
    private val previous: Int?,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // A null previous value or a null activity leaves the orientation unchanged.
        if (previous != null) activity?.requestedOrientation = previous
    }
}
