/*
 * Marks peers as speaking from WebRTC inbound audio stats and publishes the set of recently loud
 * user ids into the call state.
 */
package ru.fenbenex.nativeclient

import android.os.SystemClock
import org.webrtc.RTCStatsReport

private fun GroupCallEngine.updateSpeaking(cid: String, uid: String, link: GroupCallEngine.Link, report: RTCStatsReport) {
    val data = state.value
    // Reports for an earlier call or for a replaced link are ignored.
    if (data.id != cid || links[uid] !== link) return
    val now = SystemClock.elapsedRealtime()
    var loud = false
    // A peer counts as speaking while its inbound audio level was above a small threshold within the last 1.4 seconds.
    for (stats in report.statsMap.values) {
        if (stats.type != "inbound-rtp") continue
        if (stats.members["kind"] != "audio" && stats.members["mediaType"] != "audio") continue
        val level = (stats.members["audioLevel"] as? Number)?.toDouble() ?: 0.0
        if (level > 0.025) {
            loud = true
            break
        }
    }
    if (loud) spokenAt[uid] = now
    // A peer last loud 1400 ms ago or more drops out here.
    val next = spokenAt.filterValues { now - it < 1400L }.keys.toSet()
    // State is emitted only when the set changes.
    if (next != state.value.speaking) mutable.value = state.value.copy(speaking = next)
}
