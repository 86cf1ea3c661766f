/*
 * Adapts the engine's leave call to a plain no-argument callback.
 */
package ru.fenbenex.nativeclient

private class GroupCallOverlayLeave(
    private val engine: GroupCallEngine,
) : () -> Unit {
    override fun invoke() {
        engine.leave()
    }
}
