package ru.fenbenex.nativeclient

/**
 * Invoking this more than once sends the same read request for the same peer each time.
 */
private class MissedCallsReadAction(private val model: EliModel, private val entry: CallRecord) : () -> Unit {
    // Marks the missed calls from this peer as read on the server.
    override fun invoke() {
        model.operation("/api/calls/missed/read", json("peer_id" to entry.peer))
    }
}
