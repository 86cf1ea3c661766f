/*
 * Binds a call record as a no-argument action that sends its peer id to the missed-calls read
 * operation.
 */
package ru.fenbenex.nativeclient

internal class MarkCallReadAction(private val model: EliModel, private val entry: CallRecord) : () -> Unit {
override fun invoke() { model.operation("/api/calls/missed/read", json("peer_id" to entry.peer)) }
}
