/*
 * Remembers the 64 most recently stopped call ids in an insertion-ordered set, evicting the oldest
 * first; permits rejects those ids and blank ones.
 */
package ru.fenbenex.nativeclient

internal class IncomingCallGate {
    private val ended = linkedSetOf<String>()

    @Synchronized
    fun permits(id: String) = id.isNotBlank() && id !in ended

    @Synchronized
    fun stop(id: String) {
        if (id.isBlank()) return
        ended += id
        while (ended.size > 64) ended.remove(ended.first())
    }
}
