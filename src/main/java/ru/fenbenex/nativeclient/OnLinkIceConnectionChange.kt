/*
 * Updates the connected and lost peer sets when one peer link's ICE state changes, plays sound
 * cues, publishes a new state copy, and starts recovery when a link drops.
 */
package ru.fenbenex.nativeclient

import org.webrtc.PeerConnection

internal fun GroupCallEngine.onLinkIceConnectionChange(cid: String, uid: String, generation: String, iceState: PeerConnection.IceConnectionState) {
        // Late callbacks from an ended call or from a replaced link generation are ignored.
        if (state.value.id != cid || links[uid]?.generation != generation) return
        when (iceState) {
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                links[uid]?.recovery?.cancel(); links[uid]?.recovery = null
                // add returns false on a repeated CONNECTED or COMPLETED, so the cue plays once
                // per join, and "restored" takes precedence when the peer was in lostPeers.
                val joined = connectedPeers.add(uid)
                sounds.stopWaiting()
                if (joined) sounds.event(if (lostPeers.remove(uid)) "restored" else if (connectedPeers.size == 1) "connected" else "joined")
                mutable.value = state.value.copy(status = if (lostPeers.isEmpty()) "Соединено" else "Восстанавливаем связь с участником…", connectedPeers = connectedPeers.toSet(), lostPeers = lostPeers.toSet())
            }
            PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED -> {
                if (connectedPeers.remove(uid)) { lostPeers.add(uid); sounds.event("lost"); mutable.value = state.value.copy(connectedPeers = connectedPeers.toSet(), lostPeers = lostPeers.toSet()) }
                recover(uid)
            }
            else -> Unit
        }
    }
