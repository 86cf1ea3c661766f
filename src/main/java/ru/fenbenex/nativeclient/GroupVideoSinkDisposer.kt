/*
 * A disposable-effect result that detaches a renderer from a video track when the effect leaves
 * composition.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class GroupVideoSinkDisposer(
    private val view: SurfaceViewRenderer?,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // A null view has no sink to remove, and runCatching keeps a failing removeSink from
        // throwing out of dispose.
        view?.let { r ->
            runCatching { track.removeSink(r) }
        }
    }
}
