/*
 * Immutable snapshot of one call. The defaults describe idle, and an empty phase means no call,
 * which is what active reports.
 */
package ru.fenbenex.nativeclient

data class CallState(
    val id: String = "", val historyId: String = "", val peer: String = "", val name: String = "",
    val video: Boolean = false, val outgoing: Boolean = false, val phase: String = "",
    val status: String = "", val muted: Boolean = false, val speaker: Boolean = false, val camera: Boolean = true,
    val mediaRevision: Int = 0,
) { val active get() = phase.isNotEmpty() }
