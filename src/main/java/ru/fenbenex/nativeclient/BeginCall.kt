/*
 * Media is prepared only once signalling connects, and the payload gains the intercom flag before
 * it is sent.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

private suspend fun GroupCallEngine.beginCall(video: Boolean, type: String, payload: JSONObject) {
    signal.connect()
    awaitCallSignal(signal.connected)
    prepare(video)
    send(type, payload.put("intercom", intercom))
    sounds.waitForPeer()
}
