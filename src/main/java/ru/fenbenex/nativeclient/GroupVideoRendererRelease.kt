/*
 * A disposable-effect result that frees the shared renderer when its effect leaves composition.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

class GroupVideoRendererRelease(
    private val rendererDelegate: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        rendererDelegate.value?.release()
        // Clearing the state after release means a later dispose finds null and does not release
        // the same renderer again.
        rendererDelegate.value = null
    }
}
