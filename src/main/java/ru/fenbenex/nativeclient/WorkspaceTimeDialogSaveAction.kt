/*
 * Packages the inputs of a time-dialog save into a no-argument function object, so it can be
 * passed anywhere a () -> Unit is expected. Each call to invoke forwards the same stored states,
 * flags and callbacks to workspaceTimeDialogSave. The states are held by reference, so that call
 * sees their values at click time, not at construction.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class WorkspaceTimeDialogSaveAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val at: MutableLongState,
    private val error: MutableState<String>,
    private val editing: JSONObject?,
    private val chat: Chat,
    private val kind: String,
    private val operationId: String,
    private val reminder: Boolean,
    private val messageId: String?,
    private val model: EliModel,
    private val owner: String,
    private val onDismiss: () -> Unit,
    private val text: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        workspaceTimeDialogSave(
            scope = scope,
            busy = busy,
            at = at,
            error = error,
            editing = editing,
            chat = chat,
            kind = kind,
            operationId = operationId,
            reminder = reminder,
            messageId = messageId,
            model = model,
            owner = owner,
            onDismiss = onDismiss,
            text = text
        )
    }
}
