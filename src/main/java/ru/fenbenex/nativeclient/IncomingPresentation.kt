/*
 * Says whether an incoming call opens fullscreen or stays quiet.
 */
package ru.fenbenex.nativeclient

data class IncomingPresentation(val fullscreen: Boolean, val quietNotification: Boolean)
