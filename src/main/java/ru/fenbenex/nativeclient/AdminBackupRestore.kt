/*
 * Restores a backup off the main thread, holding the running flag true throughout and clearing any
 * earlier error. On success it sets the completion message and clears the token. Other failures
 * become the error text.
 */
package ru.fenbenex.nativeclient

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun restoreBackup(
    running: MutableState<Boolean>,
    error: MutableState<String>,
    model: EliModel,
    staged: JSONObject,
    kind: String,
    uri: Uri,
    done: MutableState<String>,
    token: MutableState<JSONObject?>,
) {
    running.value = true
    error.value = ""
    try {
        withContext(Dispatchers.IO) { restoreBackupData(model, staged, kind, uri) }
        done.value = "Резервная копия сохранена"
        token.value = null
    } catch (exc: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than showing it as a restore
        // error.
        throw exc
    } catch (exc: Exception) {
        error.value = exc.userFacingError()
    } finally {
        running.value = false
    }
}
