/*
 * Holds one call audio option as an id, a display name and a kind string.
 */
package ru.fenbenex.nativeclient

data class CallAudioChoice(val id: String, val name: String, val kind: String)
