/*
 * Binds a person to onCall as a no-argument action, always passing true for the video flag.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class CallPersonWithVideo(private val onCall: (Boolean, JSONObject) -> Unit, private val person: JSONObject) : () -> Unit {
override fun invoke() = onCall(true, person)
}
