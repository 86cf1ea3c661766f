/*
 * Sends a peer link's locally gathered ICE candidate to signaling, dropping it once the call or
 * the link generation has changed.
 */
package ru.fenbenex.nativeclient

import org.webrtc.IceCandidate

internal fun GroupCallEngine.onLinkIceCandidate(cid: String, uid: String, generation: String, candidate: IceCandidate) {
        if (state.value.id != cid || links[uid]?.generation != generation) return
        runCatching { send("call_group_ice", json("target_id" to uid, "candidate" to json("candidate" to candidate.sdp, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex))) }
    }
