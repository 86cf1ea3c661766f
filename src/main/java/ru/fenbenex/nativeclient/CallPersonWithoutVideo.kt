/*
 * Binds a person to onCall as a no-argument action, always passing false for the video flag.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal class CallPersonWithoutVideo(private val onCall: (Boolean, JSONObject) -> Unit, private val person: JSONObject) : () -> Unit {
override fun invoke() = onCall(false, person)
}
