/*
 * Snapshot of server update state whose flags derive from matching the phase against shared phase
 * sets.
 */
package ru.fenbenex.nativeclient

data class ServerUpdateStatus(
    val ready: Boolean,
    val blocked: Boolean,
    val currentRelease: String,
    val phase: String,
    val jobId: String,
    val operationRelease: String,
    val message: String
) {
    val busy: Boolean get() = phase in SERVER_UPDATE_BUSY_PHASES
    val terminal: Boolean get() = phase in SERVER_UPDATE_TERMINAL_PHASES
    /**
     * Requires a blank or terminal phase; rollback_failed blocks uploads even if it counts as
     * terminal.
     */
    val canUpload: Boolean get() = ready && !blocked && !busy && (phase.isBlank() || terminal) && phase != "rollback_failed"
}
