/*
 * Tracks one current ExoPlayer so that activating another pauses the previous one, and keeps up to
 * 64 Long values by string key with least-recently-used eviction.
 */
package ru.fenbenex.nativeclient

import android.util.LruCache

import androidx.media3.exoplayer.ExoPlayer

internal object MediaPlayback {
    var current: ExoPlayer? = null
    val bookmarks = LruCache<String, Long>(64)

    fun activate(player: ExoPlayer) {
        val previous = current
        if (previous !== player) previous?.pause()
        current = player
    }

    /**
     * Clears current only if this player still holds it, so a late detach from an old player
     * cannot drop a newer one.
     */
    fun detach(player: ExoPlayer) {
        if (current === player) current = null
    }
}
