/*
 * A callback object that dismisses the group call engine when invoked.
 */
package ru.fenbenex.nativeclient

internal class GroupCallOverlayDismiss5(
    private val engine: GroupCallEngine,
) : () -> Unit {
    override fun invoke() {
        engine.dismiss()
    }
}
