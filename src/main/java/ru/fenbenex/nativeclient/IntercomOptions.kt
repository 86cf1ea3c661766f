/*
 * Defaults: intercom mode off, group call sounds on.
 */
package ru.fenbenex.nativeclient

data class IntercomOptions(val enabled: Boolean = false, val sounds: Boolean = true)
