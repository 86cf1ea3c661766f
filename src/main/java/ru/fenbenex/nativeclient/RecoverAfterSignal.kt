/*
 * Waits for signaling to be connected, then restarts the link to uid, with the role chosen by
 * comparing ids.
 */
package ru.fenbenex.nativeclient

internal suspend fun GroupCallEngine.recoverAfterSignal(uid: String) {
        awaitCallSignal(signal.connected)
        // Only one side re-offers; the other asks it to restart.
        if (self >= uid) send("call_group_restart", json("target_id" to uid)) else offer(uid, true)
    }
