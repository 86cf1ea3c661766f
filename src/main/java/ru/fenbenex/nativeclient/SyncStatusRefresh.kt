/*
 * Wraps the model's refresh as a plain function value for callers.
 */
package ru.fenbenex.nativeclient

/** Forwards to [EliModel.refresh]. */
internal class SyncStatusRefresh(
    private val model: EliModel,
) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
