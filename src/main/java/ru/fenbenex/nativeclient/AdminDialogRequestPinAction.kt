/*
 * Wraps the PIN-code request in a no-argument function object: each call passes the held perform
 * runner, model and dialog states to adminDialogRequestPinCode.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class AdminDialogRequestPinAction(
    private val perform: (suspend () -> Unit) -> Unit,
    private val model: EliModel,
    private val retry: MutableIntState,
    private val recovery: MutableState<Boolean>,
    private val notice: MutableState<String>
) : () -> Unit {
    override fun invoke() = adminDialogRequestPinCode(perform, model, retry, recovery, notice)
}
