/*
 * Packages the backup-creation step as a plain no-argument function object, so a button can hold
 * it as its click handler. Each call hands every captured state holder, by reference, to
 * adminBackupToolsCreate, along with the scope, model, owner id and file picker.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminBackupToolsCreateAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val model: EliModel,
    private val owner: String,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val server: MutableState<Boolean>,
    private val full: MutableState<Boolean>,
    private val directory: MutableState<String>,
    private val message: MutableState<String>,
    private val pending: MutableState<JSONObject?>,
    private val pendingOwner: MutableState<String>
) : () -> Unit {
    /**
     * Nothing is copied or read here, so anything adminBackupToolsCreate writes to these holders
     * is seen by whoever else holds them.
     */
    override fun invoke() = startAdminBackup(
        scope,
        busy,
        error,
        model,
        owner,
        picker,
        full,
        server,
        directory,
        message,
        pending,
        pendingOwner
    )
}
