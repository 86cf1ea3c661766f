/*
 * Saves a ready backup into the file the user picked (AdminBackupTools calls it from its file
 * picker): adminBackupToolsDownload streams it off the main thread while the running flag is held
 * true and any earlier error is cleared. On success it sets the completion message and clears the
 * pending job (token). Other failures become the error text.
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
    owner: String,
    uri: Uri,
    done: MutableState<String>,
    token: MutableState<JSONObject?>,
) {
    running.value = true
    error.value = ""
    try {
        withContext(Dispatchers.IO) { adminBackupToolsDownload(model, staged, owner, uri) }
        done.value = "Резервная копия сохранена"
        token.value = null
    } catch (exc: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than showing it as a restore
        // error.
        throw exc
    } catch (exc: Exception) {
        error.value = userFacingError(exc)
    } finally {
        running.value = false
    }
}
