/*
 * When its Compose effect leaves composition, it detaches a WebRTC video track from the surface
 * renderer that was drawing it.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class VideoSurfaceDisposable(
    private val track: VideoTrack?,
    private val target: SurfaceViewRenderer?,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // When either the track or the renderer is null, dispose does nothing.
        if (track != null && target != null) {
            // Detaching may fail if the track was already released; ignore that.
            runCatching { track?.removeSink(target) }
        }
    }
}
