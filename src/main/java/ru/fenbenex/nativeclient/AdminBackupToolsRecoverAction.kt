/*
 * Packages the recovery step as a no-argument function object for a click handler, forwarding its
 * scope, model, owner id and state holders to adminBackupToolsRecover.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminBackupToolsRecoverAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val model: EliModel,
    private val owner: String,
    private val pending: MutableState<JSONObject?>,
    private val pendingOwner: MutableState<String>,
    private val message: MutableState<String>,
    private val error: MutableState<String>
) : () -> Unit {
    /**
     * The argument order differs from AdminBackupToolsCreateAction, so check it against
     * adminBackupToolsRecover's parameters when editing.
     */
    override fun invoke() = recoverAdminBackup(
        scope,
        busy,
        model,
        owner,
        pending,
        pendingOwner,
        message,
        error
    )
}
