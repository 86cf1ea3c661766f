/*
 * Cleanup for a video player effect. It removes the lifecycle observer before releasing the
 * player, so no later lifecycle event reaches that observer after release.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerDisposable(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val player: ExoPlayer,
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
    player.release()
  }
}
