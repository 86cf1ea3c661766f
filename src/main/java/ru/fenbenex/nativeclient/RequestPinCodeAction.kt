/*
 * Wraps requestPinCode into a no-argument click handler that captures perform, the model and the
 * retry, recovery and notice states.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Building the handler does not call requestPinCode; the call happens each time the returned
 * lambda runs.
 */
private fun requestPinCodeAction(
    perform: (suspend () -> Unit) -> Unit,
    model: EliModel,
    retry: MutableIntState,
    recovery: MutableState<Boolean>,
    notice: MutableState<String>
): () -> Unit = { requestPinCode(perform, model, retry, recovery, notice) }
