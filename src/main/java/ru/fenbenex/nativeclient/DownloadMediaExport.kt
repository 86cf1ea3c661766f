/*
 * Downloads a media file into a reserved download destination and reports its state on a
 * MediaExport. The destination is reserved, filled from the file's uri, finalized, and then its
 * uri is stored in the vault under storageKey. Any failure deletes the partial destination.
 * Cancellation also rethrows, while other errors become export.error. busy is cleared in every
 * outcome.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun downloadMediaExport(
    export: MediaExport,
    model: EliModel,
    storageKey: String,
    context: EliApplication,
    file: JSONObject,
) {
    // Declared outside the try so both catch blocks can discard a destination reserved before the
    // failure.
    var destination: DownloadDestination? = null
    // Resets state so a retried export doesn't show the previous run's error or completion.
    export.busy = true
    export.error = ""
    export.finished = false
    export.progress = 0f
    try {
        try {
            withContext(Dispatchers.IO) {
                destination = context.mediaExportDestination(file)
            }
            val target = destination ?: throw IOException("Не удалось сохранить файл")
            val uri = target.uri
            withContext(Dispatchers.IO) {
                downloadFile(model, file, context, uri, export)
            }
            withContext(Dispatchers.IO) { context.finalizeMediaExportDestination(target) }
            // Runs only after finalizing succeeds, so a failed export stores no uri.
            model.api.vault.put(storageKey, uri.toString())
            export.finished = true
            export.progress = 1f
        } catch (error: CancellationException) {
            // Clean up the partial file even though the coroutine is being cancelled
            withContext(NonCancellable + Dispatchers.IO) {
                destination?.let { context.discardMediaExportDestination(it) }
            }
            throw error
        } catch (error: Exception) {
            withContext(Dispatchers.IO) {
                destination?.let { context.discardMediaExportDestination(it) }
            }
            export.error = userFacingError(error)
        }
    } finally {
        export.busy = false
    }
}

/** Reserves the file's place in Downloads/Eli under its own name (createEliDownload). */
internal fun EliApplication.mediaExportDestination(file: JSONObject): DownloadDestination =
    createEliDownload(this, file.optString("name"), file.optString("type").ifBlank { "application/octet-stream" })

internal fun EliApplication.finalizeMediaExportDestination(destination: DownloadDestination) = completeDownload(destination, this)

internal fun EliApplication.discardMediaExportDestination(destination: DownloadDestination) = destination.delete(this)
