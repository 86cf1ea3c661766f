/*
 * Checks a user-picked update ZIP for an account owner and publishes it to document only if every
 * check passes. It first takes persistable read permission, then reads metadata on the IO
 * dispatcher. It then checks that the owner is unchanged and checks the name and size. On any
 * failure the permission it took is given back. Cancellation is rethrown, other errors become
 * display text in error, and readingDocument is reset in every case.
 */
package ru.fenbenex.nativeclient

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAndCheckServerZip(
    resolver: ContentResolver,
    selected: Uri,
    model: EliModel,
    owner: String,
    document: MutableState<ServerZipDocument?>,
    error: MutableState<String?>,
    readingDocument: MutableState<Boolean>
) {
    try {
        // Records whether the grant succeeded, so release is attempted only for a permission
        // actually held.
        val persisted = runCatching {
            resolver.takePersistableUriPermission(selected, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.isSuccess
        try {
            val selection = withContext(Dispatchers.IO) {
                readServerZipDocument(resolver, selected, persisted)
            }
            // The owner may change while the IO read runs. Raising cancellation sends this through
            // the rethrowing branch, so no error text is shown.
            if (!isStillOwner(model, owner)) throw CancellationException("account changed")
            if (!selection.name.endsWith(".zip", ignoreCase = true)) {
                throw IOException("Выберите подписанный ZIP обновления Eli")
            }
            // 100 MiB limit
            if (selection.size > 104_857_600L) throw IOException("ZIP должен быть не больше 100 МБ")
            if (selection.size == 0L) throw IOException("ZIP пуст")
            document.value = selection
        } catch (caught: CancellationException) {
            if (persisted) runCatching {
                resolver.releasePersistableUriPermission(selected, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            throw caught
        } catch (caught: Exception) {
            if (persisted) runCatching {
                resolver.releasePersistableUriPermission(selected, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            error.value = caught.displayError()
        }
    } finally {
        readingDocument.value = false
    }
}
