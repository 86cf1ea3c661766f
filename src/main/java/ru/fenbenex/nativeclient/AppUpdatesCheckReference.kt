/*
 * Lets an AppUpdates instance's check be passed as a plain no-argument callback.
 */
package ru.fenbenex.nativeclient

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference to [AppUpdates.check]. */
internal class AppUpdatesCheckReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, AppUpdates::class.java, "check", "check()V", 0),
    Function0<Unit> {
    /**
     * The receiver is cast on each call, so a non-AppUpdates receiver fails only when invoked.
     */
    override fun invoke() {
        (boundReceiver as AppUpdates).check()
    }
}
