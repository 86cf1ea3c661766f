/*
 * Adapts the engine's mute call to a plain no-argument callback.
 */
package ru.fenbenex.nativeclient

private class GroupCallOverlayMute(
    private val engine: GroupCallEngine,
) : () -> Unit {
    override fun invoke() {
        engine.mute()
    }
}
